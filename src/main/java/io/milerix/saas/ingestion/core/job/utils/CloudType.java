/*
 * Three cloud types, GS, S3 and WASB; ordinals follow declaration order.
 */
package io.milerix.saas.ingestion.core.job.utils;

public enum CloudType {
    GS, S3, WASB
}
