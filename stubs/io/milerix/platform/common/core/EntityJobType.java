// Stand-in for the platform's kinds of entity job (no constant is used by the ingestion code).
package io.milerix.platform.common.core;

public enum EntityJobType {
}
