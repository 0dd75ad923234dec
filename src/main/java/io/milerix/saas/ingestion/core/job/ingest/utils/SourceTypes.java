/*
 * Six source categories as plain constants, with no extra data.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum SourceTypes {
    FILE,
    RDBMS,
    NOSQL,
    CRM,
    REST,
    GENERIC_JDBC,
}
