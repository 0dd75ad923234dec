/*
 * Names four host kinds as plain constants, with no fields or methods.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum HostType {
    LOCAL_FS, DBFS, REMOTE, CLOUD;
}
