// Stand-in for the platform data library's target sync modes (export sync types).
package io.milerix.data.connector.target;

public enum SyncMode {
    APPEND,
    MERGE,
    OVERWRITE
}
