/*
 * Lists three duplicate-removal strategies as constants, with no fields or behavior.
 */
package io.milerix.saas.ingestion.core.job.merge.utils;

public enum DedupeFunctions {
    WINDOW,
    ORDER_BY_DROP_DUPLICATES,
    SORT_DROP_DUPLICATES;
}
