/*
 * Holds a table's export sync type, target type, target settings and column list, with equals and
 * hashCode over all four fields. Two separately built objects with the same values are therefore
 * equal.
 */
package io.milerix.saas.ingestion.pojo.export;

import io.milerix.saas.ingestion.pojo.Column;

import java.util.List;
import java.util.Objects;

/** Where and how a table is exported; compared by value to see whether it changed since the last export. */
public class ExportConfiguration {

    private String syncType;
    private String targetType;
    private TargetConfiguration targetConfiguration;
    private List<Column> columns;

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public TargetConfiguration getTargetConfiguration() {
        return targetConfiguration;
    }

    public void setTargetConfiguration(TargetConfiguration targetConfiguration) {
        this.targetConfiguration = targetConfiguration;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false; an instance of a subclass
        // can still compare equal.
        if (!(o instanceof ExportConfiguration)) {
            return false;
        }
        ExportConfiguration other = (ExportConfiguration) o;
        // Each field goes through Objects.equals, so two nulls match. targetConfiguration uses
        // TargetConfiguration's value equals, and columns uses List.equals, which requires the
        // same order and relies on Column's own equals for each element.
        return Objects.equals(syncType, other.syncType) && Objects.equals(targetType, other.targetType)
                && Objects.equals(targetConfiguration, other.targetConfiguration) && Objects.equals(columns, other.columns);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(syncType, targetType, targetConfiguration, columns);
    }
}
