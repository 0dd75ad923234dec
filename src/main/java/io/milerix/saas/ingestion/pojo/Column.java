/*
 * Describes a column at its source and at its target, with nested columns for struct members and
 * for array elements. There are two kinds of comparison: equals and hashCode compare every field
 * through the shared values() array, while equalsAtSource and equalsAtSourceWithoutSize look only
 * at the source-side name, type and, for the first, size. Nested columns are compared recursively
 * by equals.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A column of a table (embedded in tables.columns and in export configurations). */
public class Column {

    private String columnName;
    private String columnNameAtSource;
    private String format;
    /**
     * Target precision and scale are Strings while the source ones are Integers; when read by
     * DocumentMapper, a stored number such as 10 arrives here as "10".
     */
    private String targetPrecision;
    private String targetScale;
    private String dataTypeJson;
    private Integer targetSqlType;
    private Integer sourceSqlType;
    private Integer sourcePrecision;
    private Integer sourceScale;
    private Integer columnSize;
    private Boolean auditCol;
    private Boolean deleted;
    private Boolean legacyAuditColumn;
    /**
     * Because of the is prefix its accessors are getIsExcludedColumn and setIsExcludedColumn, and
     * DocumentMapper stores it as is_excluded_column.
     */
    private Boolean isExcludedColumn;
    /**
     * Each member is a full Column, so both mapping and equality recurse through it.
     */
    private List<Column> structColumns;
    /**
     * The element type of an array column, itself described as a Column; null when unset.
     */
    private Column arrayElementType;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnNameAtSource() {
        return columnNameAtSource;
    }

    public void setColumnNameAtSource(String columnNameAtSource) {
        this.columnNameAtSource = columnNameAtSource;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTargetPrecision() {
        return targetPrecision;
    }

    public void setTargetPrecision(String targetPrecision) {
        this.targetPrecision = targetPrecision;
    }

    public String getTargetScale() {
        return targetScale;
    }

    public void setTargetScale(String targetScale) {
        this.targetScale = targetScale;
    }

    public String getDataTypeJson() {
        return dataTypeJson;
    }

    public void setDataTypeJson(String dataTypeJson) {
        this.dataTypeJson = dataTypeJson;
    }

    public Integer getTargetSqlType() {
        return targetSqlType;
    }

    public void setTargetSqlType(Integer targetSqlType) {
        this.targetSqlType = targetSqlType;
    }

    public Integer getSourceSqlType() {
        return sourceSqlType;
    }

    public void setSourceSqlType(Integer sourceSqlType) {
        this.sourceSqlType = sourceSqlType;
    }

    public Integer getSourcePrecision() {
        return sourcePrecision;
    }

    public void setSourcePrecision(Integer sourcePrecision) {
        this.sourcePrecision = sourcePrecision;
    }

    public Integer getSourceScale() {
        return sourceScale;
    }

    public void setSourceScale(Integer sourceScale) {
        this.sourceScale = sourceScale;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(Integer columnSize) {
        this.columnSize = columnSize;
    }

    public Boolean getAuditCol() {
        return auditCol;
    }

    public void setAuditCol(Boolean auditCol) {
        this.auditCol = auditCol;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getLegacyAuditColumn() {
        return legacyAuditColumn;
    }

    public void setLegacyAuditColumn(Boolean legacyAuditColumn) {
        this.legacyAuditColumn = legacyAuditColumn;
    }

    public Boolean getIsExcludedColumn() {
        return isExcludedColumn;
    }

    public void setIsExcludedColumn(Boolean isExcludedColumn) {
        this.isExcludedColumn = isExcludedColumn;
    }

    public List<Column> getStructColumns() {
        return structColumns;
    }

    public void setStructColumns(List<Column> structColumns) {
        this.structColumns = structColumns;
    }

    public Column getArrayElementType() {
        return arrayElementType;
    }

    public void setArrayElementType(Column arrayElementType) {
        this.arrayElementType = arrayElementType;
    }

    /** Same name and type at the source, and the same size (column size, precision, scale). */
    public boolean equalsAtSource(Column other) {
        // Two columns named amount at source with the same sourceSqlType but sourcePrecision 10
        // and 12 pass equalsAtSourceWithoutSize yet fail here. Target-side fields such as
        // columnName are ignored.
        return equalsAtSourceWithoutSize(other)
                && Objects.equals(columnSize, other.columnSize)
                && Objects.equals(sourcePrecision, other.sourcePrecision)
                && Objects.equals(sourceScale, other.sourceScale);
    }

    /** Same name and type at the source; sizes are not compared. */
    public boolean equalsAtSourceWithoutSize(Column other) {
        // A null other gives false, and because equalsAtSource calls this first it is null-safe
        // too; fields that are null on both sides count as equal through Objects.equals.
        return other != null
                && Objects.equals(columnNameAtSource, other.columnNameAtSource)
                && Objects.equals(sourceSqlType, other.sourceSqlType);
    }

    /**
     * equals and hashCode both read this array, which keeps them consistent; a new field that
     * should affect equality has to be added here.
     */
    private Object[] values() {
        return new Object[] {columnName, columnNameAtSource, format, targetPrecision, targetScale, dataTypeJson,
                targetSqlType, sourceSqlType, sourcePrecision, sourceScale, columnSize, auditCol, deleted,
                legacyAuditColumn, isExcludedColumn, structColumns, arrayElementType};
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares element by element with equals, so structColumns is compared as
        // ordered lists of Columns and arrayElementType is compared recursively.
        return o instanceof Column && Arrays.equals(values(), ((Column) o).values());
    }

    @Override
    public int hashCode() {
        // Built from the same values as equals, so equal columns hash equally; changing a column
        // held in a hash set changes its hash.
        return Arrays.hashCode(values());
    }
}
