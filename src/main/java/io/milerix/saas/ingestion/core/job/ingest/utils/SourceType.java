/*
 * Six source kinds as plain constants, with no fields or methods.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum SourceType {
    RDBMS,
    FILE,
    CRM,
    GENERIC_JDBC,
    STREAMING,
    METADATACRAWL;
}
