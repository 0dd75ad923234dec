/*
 * Holds the settings for one merge run as a mutable bean that callers fill through setters and
 * read back through getters. Nothing here checks values, applies defaults or keeps fields in step
 * with each other. Every field but partitionKeys starts as null or false, and partitionKeys starts
 * as an empty list. Lists are stored and handed out by reference, so a change made to a returned
 * list shows up in this object. toString prints every field for logging.
 */
package io.milerix.saas.ingestion.core.job.merge.pojo;

import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class MergeOptions {

    private String database;
    /**
     * Kept exactly as given and not copied; it stays null until setMergeKeys is called.
     */
    private List<String> mergeKeys;
    private String fullLoadTable;
    private String cdcTable;
    /**
     * deleteColumn and deleteColumnExists are set on their own and nothing links them. A column
     * name can be present while the flag stays false, so callers must set both to match.
     */
    private String deleteColumn;
    private boolean deleteColumnExists;
    private List<String> deDupColumns;
    private String scdType;
    private String platformType;
    private String cdcTablePath;
    private String fullLoadTablePath;
    private String watermarkColumn;
    /**
     * Two accessor pairs back this one field, isRunDedupeOnCDCTable/setRunDedupeOnCDCTable and
     * isRunDeDupeOnCDCTable/setRunDeDupeOnCDCTable. A value written through either name is read
     * through both.
     */
    private boolean runDeDupeOnCDCTable;
    private String mergeDedupeFunction;
    private boolean handleDeletes;
    /**
     * Null until set; the getter returns it as stored.
     */
    private UpdateStrategy tableUpdateStrategy;
    private String storageFormat;
    private String targetSchemaName;
    /**
     * The accessors are isPartitionedTable and setPartitionedTable, so bean-style tools see the
     * property as "partitionedTable", not as the field's name.
     */
    private boolean isPartitionedTable;
    /**
     * Starts as an empty list, so it can be read without a null check until setPartitionKeys
     * replaces it, and that setter also accepts null.
     */
    private List<JSONObject> partitionKeys = new ArrayList<>();
    /**
     * As with isPartitionedTable, the accessor pair exposes this as the property "archiveEnabled".
     */
    private boolean isArchiveEnabled;
    private String archivePath;
    private String archiveTableName;
    private String query;
    private boolean createHiveCompatibleTable;
    private String baseSchemaName;
    private String baseTableName;

    public UpdateStrategy getTableUpdateStrategy() {
        return tableUpdateStrategy;
    }

    public void setTableUpdateStrategy(UpdateStrategy tableUpdateStrategy) {
        this.tableUpdateStrategy = tableUpdateStrategy;
    }

    public String getWatermarkColumn() {
        return watermarkColumn;
    }

    public void setWatermarkColumn(String watermarkColumn) {
        this.watermarkColumn = watermarkColumn;
    }


    public List<String> getDeDupColumns() {
        return deDupColumns;
    }

    public void setDeDupColumns(List<String> deDupColumns) {
        this.deDupColumns = deDupColumns;
    }

    public String getFullLoadTablePath() {
        return fullLoadTablePath;
    }

    public void setFullLoadTablePath(String fullLoadTablePath) {
        this.fullLoadTablePath = fullLoadTablePath;
    }


    public boolean isDeleteColumnExists() {
        return deleteColumnExists;
    }

    public void setDeleteColumnExists(boolean deleteColumnExists) {
        this.deleteColumnExists = deleteColumnExists;
    }

    public List<String> getMergeKeys() {
        return mergeKeys;
    }

    public void setMergeKeys(List<String> mergeKeys) {
        this.mergeKeys = mergeKeys;
    }

    public String getFullLoadTable() {
        return fullLoadTable;
    }

    public void setFullLoadTable(String fullLoadTable) {
        this.fullLoadTable = fullLoadTable;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * Only the getter is marked deprecated. setCdcTable still writes the field and toString still
     * prints it.
     */
    @Deprecated
    public String getCdcTable() {
        return cdcTable;
    }

    public void setCdcTable(String cdcTable) {
        this.cdcTable = cdcTable;
    }

    public String getCdcTablePath() {
        return cdcTablePath;
    }

    public void setCdcTablePath(String cdcTablePath) {
        this.cdcTablePath = cdcTablePath;
    }

    public String getScdType() {
        return scdType;
    }

    public void setScdType(String scdType) {
        this.scdType = scdType;
    }

    public String getPlatformType() {
        return platformType;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public String getDeleteColumn() {
        return deleteColumn;
    }

    public void setDeleteColumn(String deleteColumn) {
        this.deleteColumn = deleteColumn;
    }

    /**
     * Mixed-case variant of isRunDeDupeOnCDCTable; both return runDeDupeOnCDCTable.
     */
    public boolean isRunDedupeOnCDCTable() {
        return runDeDupeOnCDCTable;
    }

    /**
     * Writes the same field as setRunDeDupeOnCDCTable.
     */
    public void setRunDedupeOnCDCTable(boolean runDeDupeOnCDCTable) {
        this.runDeDupeOnCDCTable = runDeDupeOnCDCTable;
    }

    public String getMergeDedupeFunction() {
        return mergeDedupeFunction;
    }

    public void setMergeDedupeFunction(String mergeDedupeFunction) {
        this.mergeDedupeFunction = mergeDedupeFunction;
    }

    public boolean isHandleDeletes() {
        return handleDeletes;
    }

    public void setHandleDeletes(boolean handleDeletes) {
        this.handleDeletes = handleDeletes;
    }

    /**
     * Same field as isRunDedupeOnCDCTable, so either spelling gives the same answer.
     */
    public boolean isRunDeDupeOnCDCTable() {
        return runDeDupeOnCDCTable;
    }

    public void setRunDeDupeOnCDCTable(boolean runDeDupeOnCDCTable) {
        this.runDeDupeOnCDCTable = runDeDupeOnCDCTable;
    }

    public String getStorageFormat() {
        return storageFormat;
    }

    public void setStorageFormat(String storageFormat) {
        this.storageFormat = storageFormat;
    }

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    public boolean isPartitionedTable() {
        return isPartitionedTable;
    }

    /**
     * The field keeps its "is" prefix, so the parameter is assigned without "this.".
     */
    public void setPartitionedTable(boolean partitionedTable) {
        isPartitionedTable = partitionedTable;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes these options directly.
     */
    public List<JSONObject> getPartitionKeys() {
        return partitionKeys;
    }

    /**
     * Stores the caller's list by reference. Later changes the caller makes to it change these
     * options, and passing null makes getPartitionKeys return null.
     */
    public void setPartitionKeys(List<JSONObject> partitionKeys) {
        this.partitionKeys = partitionKeys;
    }

    public boolean isArchiveEnabled() {
        return isArchiveEnabled;
    }

    public void setArchiveEnabled(boolean archiveEnabled) {
        isArchiveEnabled = archiveEnabled;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getArchiveTableName() {
        return archiveTableName;
    }

    public void setArchiveTableName(String archiveTableName) {
        this.archiveTableName = archiveTableName;
    }

    public String getBaseSchemaName() {
        return baseSchemaName;
    }

    public void setBaseSchemaName(String baseSchemaName) {
        this.baseSchemaName = baseSchemaName;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isCreateHiveCompatibleTable() {
        return createHiveCompatibleTable;
    }

    public void setCreateHiveCompatibleTable(boolean createHiveCompatibleTable) {
        this.createHiveCompatibleTable = createHiveCompatibleTable;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null field prints as 'null' and reads
        // the same as the literal text null. Lists use their own toString, so partition keys print
        // as JSON objects, and query is printed in full, so the output grows with its length.
        return "MergeOptions{" +
                "database='" + database + '\'' +
                ", mergeKeys=" + mergeKeys +
                ", fullLoadTable='" + fullLoadTable + '\'' +
                ", cdcTable='" + cdcTable + '\'' +
                ", deleteColumn='" + deleteColumn + '\'' +
                ", deleteColumnExists=" + deleteColumnExists +
                ", deDupColumns=" + deDupColumns +
                ", scdType='" + scdType + '\'' +
                ", platformType='" + platformType + '\'' +
                ", cdcTablePath='" + cdcTablePath + '\'' +
                ", fullLoadTablePath='" + fullLoadTablePath + '\'' +
                ", watermarkColumn='" + watermarkColumn + '\'' +
                ", runDeDupeOnCDCTable=" + runDeDupeOnCDCTable +
                ", mergeDedupeFunction='" + mergeDedupeFunction + '\'' +
                ", handleDeletes=" + handleDeletes +
                ", tableUpdateStrategy=" + tableUpdateStrategy +
                ", storageFormat='" + storageFormat + '\'' +
                ", targetSchemaName='" + targetSchemaName + '\'' +
                ", isPartitionedTable=" + isPartitionedTable +
                ", partitionKeys=" + partitionKeys +
                ", isArchiveEnabled=" + isArchiveEnabled +
                ", archivePath='" + archivePath + '\'' +
                ", archiveTableName='" + archiveTableName + '\'' +
                ", query='" + query + '\'' +
                ", createHiveCompatibleTable=" + createHiveCompatibleTable +
                ", baseSchemaName='" + baseSchemaName + '\'' +
                ", baseTableName='" + baseTableName + '\'' +
                '}';
    }
}
