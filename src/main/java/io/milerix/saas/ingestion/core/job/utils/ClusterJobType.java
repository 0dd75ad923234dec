/*
 * Cluster job kinds: CRAWL_AND_MEGRE, MERGE and EXPORT, in ordinal order.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum ClusterJobType {
	CRAWL_AND_MEGRE, MERGE, EXPORT
}
