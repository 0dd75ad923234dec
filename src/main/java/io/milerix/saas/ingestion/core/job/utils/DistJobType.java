/*
 * Four distributed job kinds: MERGE, CDC, FULL_LOAD and EXPORT.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum DistJobType {
	MERGE, CDC, FULL_LOAD, EXPORT;
}
