/*
 * Step outcomes; SKIP_REMAINING_STEPS is distinct from both success and failure.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum DistJobStatus {
	SUCCESS, FAILED, SKIP_REMAINING_STEPS
}
