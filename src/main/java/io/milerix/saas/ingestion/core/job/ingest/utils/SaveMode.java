/*
 * Two write modes, overwrite and append, as plain constants.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum SaveMode {
    OVERWRITE,
    APPEND
}
