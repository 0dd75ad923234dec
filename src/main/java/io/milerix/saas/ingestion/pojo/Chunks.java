/*
 * Describes one chunk-column value together with how that value is derived, and compares chunks by
 * all of their fields. equals and hashCode use the same five fields, so a chunk can serve as a set
 * element or map key as long as it is not changed while held there. ChunkColumn does the same with
 * its name and sqlType, and its toString prints as name(sqlType).
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Objects;

/** The value of one chunk column that bounds a segment; compared by value. */
public class Chunks {

    private String value;
    private String deriveFormat;
    private String deriveFunction;
    /**
     * A primitive, so it is false until set and never null; DocumentMapper leaves it false when
     * the stored value is null.
     */
    private boolean extractFromCol;
    private ChunkColumn chunkColumn;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDeriveFormat() {
        return deriveFormat;
    }

    public void setDeriveFormat(String deriveFormat) {
        this.deriveFormat = deriveFormat;
    }

    public String getDeriveFunction() {
        return deriveFunction;
    }

    public void setDeriveFunction(String deriveFunction) {
        this.deriveFunction = deriveFunction;
    }

    public boolean getExtractFromCol() {
        return extractFromCol;
    }

    public void setExtractFromCol(boolean extractFromCol) {
        this.extractFromCol = extractFromCol;
    }

    public ChunkColumn getChunkColumn() {
        return chunkColumn;
    }

    public void setChunkColumn(ChunkColumn chunkColumn) {
        this.chunkColumn = chunkColumn;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null, so equals(null) returns false without a separate
        // check.
        if (!(o instanceof Chunks)) {
            return false;
        }
        Chunks other = (Chunks) o;
        // chunkColumn is compared with ChunkColumn.equals, that is by name and sqlType, not by
        // which Chunks it was built on.
        return extractFromCol == other.extractFromCol && Objects.equals(value, other.value)
                && Objects.equals(deriveFormat, other.deriveFormat) && Objects.equals(deriveFunction, other.deriveFunction)
                && Objects.equals(chunkColumn, other.chunkColumn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, deriveFormat, deriveFunction, extractFromCol, chunkColumn);
    }

    @Override
    public String toString() {
        // For a column region with no sqlType and value EU this prints
        // Chunks{chunkColumn=region(null), value=EU, ...}.
        return "Chunks{chunkColumn=" + chunkColumn + ", value=" + value + ", deriveFormat=" + deriveFormat
                + ", deriveFunction=" + deriveFunction + ", extractFromCol=" + extractFromCol + "}";
    }

    /** Inner, so it is made with chunk.new ChunkColumn(). */
    public class ChunkColumn {

        private String name;
        private Integer sqlType;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getSqlType() {
            return sqlType;
        }

        public void setSqlType(Integer sqlType) {
            this.sqlType = sqlType;
        }

        @Override
        public boolean equals(Object o) {
            // Only the two fields are compared; the enclosing Chunks takes no part, so columns
            // built on different chunks can be equal.
            return o instanceof ChunkColumn && Objects.equals(name, ((ChunkColumn) o).name)
                    && Objects.equals(sqlType, ((ChunkColumn) o).sqlType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, sqlType);
        }

        @Override
        public String toString() {
            return name + "(" + sqlType + ")";
        }
    }
}
