package io.milerix.saas.ingestion.commons.utils;

/**
 * Date/time formatter kinds. SIMPLE: java.text.SimpleDateFormat patterns and semantics.
 */
public enum IWDateTimeFormatters {
    SIMPLE
}
