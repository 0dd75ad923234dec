// Stand-in for the platform's compute kinds; the names are stored in environment and job records.
package io.milerix.platform.metadb.core.model.entities.environment.compute;

public enum ComputeType {
    databricks, databricksInteractive, dataproc, dataprocInteractive, emr, emrInteractive
}
