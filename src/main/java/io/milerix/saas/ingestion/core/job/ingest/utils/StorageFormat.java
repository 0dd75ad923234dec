/*
 * Six storage formats as plain constants, with no fields or methods.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum StorageFormat {
    DELTA,
    DATABRICKS_AVRO,
    AVRO,
    ORC,
    PARQUET,
    CSV;
}
