/*
 * Mutable holder for one table's export settings. AbstractTableExporter reads it to find the
 * source table, the Spark SQL query, the sync type, the watermark column and the starting
 * watermark. The Boolean fields are wrappers and may be null; runJob treats a null isExported the
 * same as false. The setters do no validation, so bad values surface only when the exporter uses
 * them.
 */
package io.milerix.saas.ingestion.core.job.export.pojo;

public class ExportOptions {
    private String targetType;
    /**
     * Compared case-insensitively with SyncMode constant names in runJob; a null or unknown value
     * throws there.
     */
    private String syncType;
    /**
     * String form of the previous maximum watermark; AbstractTableExporter uses it as its starting
     * value and keeps it when no new maximum is computed.
     */
    private String lastExportedWatermark;
    private Boolean isExistingTable;
    private String targetTableName;
    private String watermarkColumn;
    /**
     * Run as given through sparkSession.sql in preJob.
     */
    private String query;
    private String sourceTableName;
    /**
     * Joined with sourceTableName as "schema.table" for the Spark catalog lookup in preJob.
     */
    private String sourceSchemaName;
    /**
     * Null or false makes runJob overwrite regardless of syncType.
     */
    private Boolean isExported;

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public void setLastExportedWatermark(String lastExportedWatermark) {
        this.lastExportedWatermark = lastExportedWatermark;
    }

    public Boolean getExistingTable() {
        return isExistingTable;
    }

    public void setExistingTable(Boolean existingTable) {
        isExistingTable = existingTable;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public String getWatermarkColumn() {
        return watermarkColumn;
    }

    public void setWatermarkColumn(String watermarkColumn) {
        this.watermarkColumn = watermarkColumn;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getLastExportedWatermark() {
        return lastExportedWatermark;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public void setSourceSchemaName(String sourceShemaName) {
        this.sourceSchemaName = sourceShemaName;
    }

    /**
     * Returns the wrapper, which may be null, so callers must check for null before unboxing, as
     * runJob does.
     */
    public Boolean getExported() {
        return isExported;
    }

    public void setExported(Boolean exported) {
        isExported = exported;
    }

    @Override
    public String toString() {
        // Prints all ten fields, including the full query and the watermark.
        return "ExportOptions{" +
                "targetType='" + targetType + '\'' +
                ", syncType='" + syncType + '\'' +
                ", lastExportedWatermark='" + lastExportedWatermark + '\'' +
                ", isExistingTable=" + isExistingTable +
                ", targetTableName='" + targetTableName + '\'' +
                ", watermarkColumn='" + watermarkColumn + '\'' +
                ", query='" + query + '\'' +
                ", sourceTableName='" + sourceTableName + '\'' +
                ", sourceSchemaName='" + sourceSchemaName + '\'' +
                ", isExported=" + isExported +
                '}';
    }
}
