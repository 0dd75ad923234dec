/*
 * Names an export target table and holds two write flags, with equals and hashCode over all three
 * fields. ExportConfiguration's comparison depends on this.
 */
package io.milerix.saas.ingestion.pojo.export;

import java.util.Objects;

/** The export target's table and how to write it. */
public class TargetConfiguration {

    private String tableName;
    /**
     * isExisting is a Boolean, so null, FALSE and TRUE are three distinct values for equals;
     * shouldReadFromMergedTable is primitive and defaults to false.
     */
    private Boolean isExisting;
    private boolean shouldReadFromMergedTable;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Boolean getIsExisting() {
        return isExisting;
    }

    public void setIsExisting(Boolean isExisting) {
        this.isExisting = isExisting;
    }

    public boolean getShouldReadFromMergedTable() {
        return shouldReadFromMergedTable;
    }

    public void setShouldReadFromMergedTable(boolean shouldReadFromMergedTable) {
        this.shouldReadFromMergedTable = shouldReadFromMergedTable;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TargetConfiguration)) {
            return false;
        }
        TargetConfiguration other = (TargetConfiguration) o;
        // For example, tableName orders with isExisting null does not equal tableName orders with
        // isExisting FALSE, because Objects.equals(null, FALSE) is false.
        return shouldReadFromMergedTable == other.shouldReadFromMergedTable && Objects.equals(tableName, other.tableName)
                && Objects.equals(isExisting, other.isExisting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, isExisting, shouldReadFromMergedTable);
    }
}
