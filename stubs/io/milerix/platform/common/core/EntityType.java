// Stand-in for the platform's entity kinds; the names are the strings stored in job records.
package io.milerix.platform.common.core;

public enum EntityType {
    source, table, table_segment
}
