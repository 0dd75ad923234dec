// Stand-in for the platform's cluster states (the local stand-in's cluster is always RUNNING).
package io.milerix.platform.metadb.core.model.entities.environment.cluster;

public enum IWClusterStatus {
    RUNNING
}
