/*
 * Enumerates two compression codec constants, GZ and BZ2, with no behavior attached.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum CodecType {
  GZ,
  BZ2
}
