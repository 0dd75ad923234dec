/*
 * Enumerates five compression and archive format constants, including NONE.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum FileCrawlCompressionCodec {
    ZIP,
    GZIP,
    TAR,

    TARGZ,
    NONE

}
