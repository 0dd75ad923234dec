/*
 * Four streaming mode names as plain constants, with no behaviour.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

public enum StreamingMode {
    MICRO_BATCH, ONCE, CONTINUOUS, POLLING
}
