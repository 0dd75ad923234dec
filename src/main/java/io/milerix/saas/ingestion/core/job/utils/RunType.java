/*
 * Five run kinds, each also named in JobType; EXPORT is absent.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum RunType {
	FULL_LOAD, CDC, MERGE, CHUNK_LOAD, SAMPLE_DATA_CRAWL
}
