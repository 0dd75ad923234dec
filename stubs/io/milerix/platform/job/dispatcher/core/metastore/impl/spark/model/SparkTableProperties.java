// Stand-in for the platform metastore's Spark table properties: storage layout plus the merge settings the target writers read.
package io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a Spark table's properties as plain mutable fields with getters and setters, doing no
 * validation; the list and map fields start empty rather than null, though setters accept null,
 * and getters return the held collection itself, so callers can mutate it in place.
 */
public class SparkTableProperties extends TableProperties {

    private String location;
    private String fileFormat;
    private List<String> partitionByColumns = new ArrayList<>();
    /** Path of the CDC batch being merged (optional). */
    private String deltaTableLocation;
    private List<String> naturalKeys = new ArrayList<>();
    private List<String> dedupColumns = new ArrayList<>();
    private boolean performDedup;
    private String activeFlagColumnName;
    private String effectiveStartTimeColumnName;
    private String effectiveEndTimeColumnName;
    private boolean handleDeletes;
    private String deleteColumn;
    private Map<String, String> additionalConf = new HashMap<>();
    private boolean isSCD2Merge;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public List<String> getPartitionByColumns() {
        return partitionByColumns;
    }

    public void setPartitionByColumns(List<String> partitionByColumns) {
        this.partitionByColumns = partitionByColumns;
    }

    public String getDeltaTableLocation() {
        return deltaTableLocation;
    }

    public void setDeltaTableLocation(String deltaTableLocation) {
        this.deltaTableLocation = deltaTableLocation;
    }

    public List<String> getNaturalKeys() {
        return naturalKeys;
    }

    public void setNaturalKeys(List<String> naturalKeys) {
        this.naturalKeys = naturalKeys;
    }

    public List<String> getDedupColumns() {
        return dedupColumns;
    }

    public void setDedupColumns(List<String> dedupColumns) {
        this.dedupColumns = dedupColumns;
    }

    public boolean isPerformDedup() {
        return performDedup;
    }

    public void setPerformDedup(boolean performDedup) {
        this.performDedup = performDedup;
    }

    public String getActiveFlagColumnName() {
        return activeFlagColumnName;
    }

    public void setActiveFlagColumnName(String activeFlagColumnName) {
        this.activeFlagColumnName = activeFlagColumnName;
    }

    public String getEffectiveStartTimeColumnName() {
        return effectiveStartTimeColumnName;
    }

    public void setEffectiveStartTimeColumnName(String effectiveStartTimeColumnName) {
        this.effectiveStartTimeColumnName = effectiveStartTimeColumnName;
    }

    public String getEffectiveEndTimeColumnName() {
        return effectiveEndTimeColumnName;
    }

    public void setEffectiveEndTimeColumnName(String effectiveEndTimeColumnName) {
        this.effectiveEndTimeColumnName = effectiveEndTimeColumnName;
    }

    public boolean isHandleDeletes() {
        return handleDeletes;
    }

    public void setHandleDeletes(boolean handleDeletes) {
        this.handleDeletes = handleDeletes;
    }

    public String getDeleteColumn() {
        return deleteColumn;
    }

    public void setDeleteColumn(String deleteColumn) {
        this.deleteColumn = deleteColumn;
    }

    public Map<String, String> getAdditionalConf() {
        return additionalConf;
    }

    public void setAdditionalConf(Map<String, String> additionalConf) {
        this.additionalConf = additionalConf;
    }

    public boolean isSCD2Merge() {
        return isSCD2Merge;
    }

    public void setIsSCD2Merge(boolean isSCD2Merge) {
        this.isSCD2Merge = isSCD2Merge;
    }
}
