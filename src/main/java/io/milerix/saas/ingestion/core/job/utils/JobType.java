/*
 * Eight job kinds, covering every RunType and DistJobType name.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum JobType {
	FULL_LOAD, CDC, SOURCE_MERGE, MERGE, CDC_MERGE, SAMPLE_DATA_CRAWL,CHUNK_LOAD, EXPORT
}
