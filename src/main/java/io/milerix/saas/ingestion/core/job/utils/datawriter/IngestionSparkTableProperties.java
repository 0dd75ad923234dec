/*
 * Holds the per-target settings that IngestionDeltaTargetWriter reads on top of the base Spark
 * table properties. These are the Delta auto-optimize flags, the CDC flag that decides whether an
 * existing table survives recreation, the segment directory and table used for staged appends, and
 * the streaming checkpoint directory. All fields are plain mutable values with getters and
 * setters; booleans start as false, and strings and the schema start as null until set.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;

import org.apache.spark.sql.types.StructType;

public class IngestionSparkTableProperties extends SparkTableProperties {

    /**
     * When true, a batch write sets delta.autoOptimize.optimizeWrite on the table after saving.
     */
    private boolean optimizeDeltaWrite;

    /**
     * When true, a batch write sets delta.autoOptimize.autoCompact on the table after saving.
     */
    private boolean autoCompactDeltaTable;

    /**
     * When true, createTable keeps an existing catalog entry instead of dropping and recreating it
     * in non-Append modes.
     */
    private boolean isCDCJob;

    private boolean isSegmentLoadJob;

    /**
     * Staged segment data; it is either renamed to become the target directory or deleted after
     * its rows are inserted into the target.
     */
    private String segmentLocation;

    /**
     * Catalog table over the segment data, read by the INSERT ... SELECT and dropped at the end of
     * an append.
     */
    private String segmentTableName;

    private boolean hiveCompatibleTable;

    private StructType dataframeSchema;

    /**
     * Passed as checkpointLocation when a streaming write starts.
     */
    private String checkPointLocation;

    private boolean addIfNotExists;

    public boolean getAddIfNotExists() {
        return addIfNotExists;
    }

    public void setAddIfNotExists(boolean addIfNotExists) {
        this.addIfNotExists = addIfNotExists;
    }

    public String getCheckPointLocation() {
        return checkPointLocation;
    }

    public void setCheckPointLocation(String checkPointLocation) {
        this.checkPointLocation = checkPointLocation;
    }

    public StructType getDataframeSchema() {
        return dataframeSchema;
    }

    public void setDataframeSchema(StructType dataframeSchema) {
        this.dataframeSchema = dataframeSchema;
    }

    public boolean isHiveCompatibleTable() {
        return hiveCompatibleTable;
    }

    public void setHiveCompatibleTable(boolean hiveCompatibleTable) {
        this.hiveCompatibleTable = hiveCompatibleTable;
    }

    public boolean isSegmentLoadJob() {
        return isSegmentLoadJob;
    }

    public void setSegmentLoadJob(boolean segmentLoadJob) {
        isSegmentLoadJob = segmentLoadJob;
    }

    public String getSegmentLocation() {
        return segmentLocation;
    }

    public void setSegmentLocation(String segmentLocation) {
        this.segmentLocation = segmentLocation;
    }

    public String getSegmentTableName() {
        return segmentTableName;
    }

    public void setSegmentTableName(String segmentTableName) {
        this.segmentTableName = segmentTableName;
    }

    public boolean isCDCJob() {
        return isCDCJob;
    }

    public void setCDCJob(boolean CDCJob) {
        isCDCJob = CDCJob;
    }

    public boolean isOptimizeDeltaWrite() {
        return optimizeDeltaWrite;
    }

    public void setOptimizeDeltaWrite(boolean optimizeDeltaWrite) {
        this.optimizeDeltaWrite = optimizeDeltaWrite;
    }

    public boolean isAutoCompactDeltaTable() {
        return autoCompactDeltaTable;
    }

    public void setAutoCompactDeltaTable(boolean autoCompactDeltaTable) {
        this.autoCompactDeltaTable = autoCompactDeltaTable;
    }
}
