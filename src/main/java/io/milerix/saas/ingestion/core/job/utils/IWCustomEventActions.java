/*
 * Action tags for IWCustomEvent; UNKNOWN is the no-argument default, SET_SCHEMA the schema
 * constructor's.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum IWCustomEventActions {
    END_CRAWL_JOB, END_MERGE_JOB, END_EXPORT_JOB, SET_ROW_COUNT_PER_CRAWL, UNKNOWN, SET_TABLE_ROW_COUNT, SET_ERROR_RECORD_COUNT, SET_SCHEMA
}
