/*
 * Three time units, seconds, minutes and hours, as plain constants.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

public enum StreamingFrequencyType {
    SECS,MINS,HOURS
}
