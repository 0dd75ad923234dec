/*
 * Lists the kinds of source a crawl can read from.
 */
package io.milerix.saas.ingestion.core.job.ingest.data;

public enum SourceType {
    RDBMS,
    CSV,
    SFDC,
    PARQUET,
    GENERIC_JDBC,
    JSON,
    KAFKA
}
