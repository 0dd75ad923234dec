/*
 * Three update strategies, MERGE, APPEND and OVERWRITE; ordinals follow this order.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum UpdateStrategy {
	MERGE, APPEND, OVERWRITE
}
