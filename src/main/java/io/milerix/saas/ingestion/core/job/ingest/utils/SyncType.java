/*
 * Two sync modes, full load and incremental, as plain constants.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum SyncType {
    FULL_LOAD,
    INCREMENTAL;
}
