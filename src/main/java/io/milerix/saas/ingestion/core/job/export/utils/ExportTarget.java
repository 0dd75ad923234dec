package io.milerix.saas.ingestion.core.job.export.utils;

/**
 * As and when new data sink connectors are added, add them here.
 */
public enum ExportTarget {
    /**
     * Appending new constants at the end leaves the ordinals of the existing ones unchanged.
     */
    BIGQUERY,
    AZURE_SQL_DW,
    SNOWFLAKE,
    COSMOS_DB,
    POSTGRES,
    DELIMITED
}
