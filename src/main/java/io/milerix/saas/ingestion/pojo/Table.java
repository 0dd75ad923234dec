/*
 * Models one source table's metadata as a mutable bean. It holds naming at the source and in the
 * target, ingestion state and progress markers, its columns, an inner Configuration of ingestion
 * settings, and the current and previous ExportConfiguration. Every accessor is a plain get or set
 * with no checks, defaults or copying. Fields therefore start null (false for primitive booleans),
 * list getters return the stored list itself, and keeping related fields consistent is left to
 * callers. The static nested classes PartitionKey, CrawlFilterConditions, SplitByKey, and
 * ChunkLoad with ChunkColumn can be created on their own and are attached to a Configuration
 * through its setters.
 */
package io.milerix.saas.ingestion.pojo;

import io.milerix.saas.ingestion.pojo.export.ExportConfiguration;

import java.util.List;

/** A table of a source, stored in the metadata collection "tables". */
public class Table {

    private String id;
    private String sourceId;
    /**
     * tableName and tableNameAtSource are independent fields; setting one leaves the other as it
     * was, and nothing here derives one from the other.
     */
    private String tableName;
    private String tableNameAtSource;
    private String schemaNameAtSource;
    private String catalogName;
    /**
     * A free-form String with no check against a set of allowed values; any value a caller sets is
     * kept as given.
     */
    private String state;
    private String targetBasePath;
    /**
     * The three progress markers are opaque Strings that this class never parses or orders, so
     * callers do any comparison of an old marker with a new one, and a null marker is simply
     * stored.
     */
    private String lastIngestedCdcValue;
    private String lastMergedWatermark;
    private String lastExportedWatermark;
    /**
     * getColumns() returns this exact list, so adding to or removing from the returned list
     * changes the table; setColumns keeps the caller's list rather than a copy.
     */
    private List<Column> columns;
    private Configuration configuration;
    /**
     * exportConfiguration and prevExportConfiguration are independent references. Because
     * ExportConfiguration compares by value, two separately built objects with the same sync type,
     * target type, target settings and columns are equal even though they are different objects.
     */
    private ExportConfiguration exportConfiguration;
    private ExportConfiguration prevExportConfiguration;
    /**
     * A Long, so null stays distinct from a count of 0.
     */
    private Long rowCount;
    /**
     * The Boolean flags below hold null, TRUE or FALSE. Unboxing a null one, as in if
     * (table.getExported()), throws NullPointerException, while
     * Boolean.TRUE.equals(table.getExported()) treats null as false.
     */
    private Boolean exported;
    private Boolean fullLoadPerformed;
    private Boolean metaCrawlPerformed;
    private Boolean tableSegmentsMetaCrawled;
    private Boolean jtdsDriver;
    private Long maxLogSequenceNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableNameAtSource() {
        return tableNameAtSource;
    }

    public void setTableNameAtSource(String tableNameAtSource) {
        this.tableNameAtSource = tableNameAtSource;
    }

    public String getSchemaNameAtSource() {
        return schemaNameAtSource;
    }

    public void setSchemaNameAtSource(String schemaNameAtSource) {
        this.schemaNameAtSource = schemaNameAtSource;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTargetBasePath() {
        return targetBasePath;
    }

    public void setTargetBasePath(String targetBasePath) {
        this.targetBasePath = targetBasePath;
    }

    public String getLastIngestedCdcValue() {
        return lastIngestedCdcValue;
    }

    public void setLastIngestedCdcValue(String lastIngestedCdcValue) {
        this.lastIngestedCdcValue = lastIngestedCdcValue;
    }

    public String getLastMergedWatermark() {
        return lastMergedWatermark;
    }

    public void setLastMergedWatermark(String lastMergedWatermark) {
        this.lastMergedWatermark = lastMergedWatermark;
    }

    public String getLastExportedWatermark() {
        return lastExportedWatermark;
    }

    public void setLastExportedWatermark(String lastExportedWatermark) {
        this.lastExportedWatermark = lastExportedWatermark;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public ExportConfiguration getExportConfiguration() {
        return exportConfiguration;
    }

    public void setExportConfiguration(ExportConfiguration exportConfiguration) {
        this.exportConfiguration = exportConfiguration;
    }

    public ExportConfiguration getPrevExportConfiguration() {
        return prevExportConfiguration;
    }

    public void setPrevExportConfiguration(ExportConfiguration prevExportConfiguration) {
        this.prevExportConfiguration = prevExportConfiguration;
    }

    public Long getRowCount() {
        return rowCount;
    }

    public void setRowCount(Long rowCount) {
        this.rowCount = rowCount;
    }

    public Boolean getExported() {
        return exported;
    }

    public void setExported(Boolean exported) {
        this.exported = exported;
    }

    public Boolean getFullLoadPerformed() {
        return fullLoadPerformed;
    }

    public void setFullLoadPerformed(Boolean fullLoadPerformed) {
        this.fullLoadPerformed = fullLoadPerformed;
    }

    public Boolean getMetaCrawlPerformed() {
        return metaCrawlPerformed;
    }

    public void setMetaCrawlPerformed(Boolean metaCrawlPerformed) {
        this.metaCrawlPerformed = metaCrawlPerformed;
    }

    public Boolean getTableSegmentsMetaCrawled() {
        return tableSegmentsMetaCrawled;
    }

    public void setTableSegmentsMetaCrawled(Boolean tableSegmentsMetaCrawled) {
        this.tableSegmentsMetaCrawled = tableSegmentsMetaCrawled;
    }

    public Boolean getJtdsDriver() {
        return jtdsDriver;
    }

    public void setJtdsDriver(Boolean jtdsDriver) {
        this.jtdsDriver = jtdsDriver;
    }

    public Long getMaxLogSequenceNumber() {
        return maxLogSequenceNumber;
    }

    /**
     * The primitive parameter means this setter always stores a boxed value and cannot put null
     * back, even though the getter returns Long. A null Long passed in is unboxed at the call and
     * throws NullPointerException.
     */
    public void setMaxLogSequenceNumber(long maxLogSequenceNumber) {
        this.maxLogSequenceNumber = maxLogSequenceNumber;
    }

    /** The table's ingestion settings; inner, so it is made with table.new Configuration(). */
    public class Configuration {

        /**
         * targetSchemaName, targetTableName and mergedTargetTableName are separate Strings with no
         * derivation between them; a null mergedTargetTableName is not filled from targetTableName
         * here.
         */
        private String targetSchemaName;
        private String targetTableName;
        private String mergedTargetTableName;
        private String watermarkColumn;
        private String selectClause;
        private String storageFormat;
        /**
         * syncType and fetchMechanism are free-form Strings with no check against a fixed set.
         * ExportConfiguration carries its own syncType, independent of this one.
         */
        private String syncType;
        private String fetchMechanism;
        private String sourceRelativePath;
        /**
         * Kept as raw pattern text and never compiled here, so an invalid regex only fails once a
         * caller compiles it; either may be null.
         */
        private String includeFileNameRegex;
        private String excludeFileNameRegex;
        /**
         * Boolean flags, each null, TRUE or FALSE. None gets a default here, so a flag left unset
         * reads back as null rather than false.
         */
        private Boolean inferSchema;
        private Boolean scd2Table;
        private Boolean useCaptureTable;
        private Boolean crawlDataFilterEnabled;
        private Boolean jdbcEnabled;
        private Boolean archiveEnabled;
        private Boolean generateHistoryView;
        private Boolean excludeLegacyAuditColumns;
        private Boolean ingestSubDirectories;
        /**
         * Stored and returned by reference, like Table's columns, and may be null or empty.
         */
        private List<String> naturalKey;
        private List<String> readSupportedEngines;
        private List<String> writeSupportedEngines;
        /**
         * A Long, so null stays distinct from 0; nothing here requires the value to be positive.
         */
        private Long numberOfBatchesBeforeMerge;
        /**
         * Holds a List of PartitionKey even though the field name is singular; the order is that
         * of the list the caller set.
         */
        private List<PartitionKey> partitionKey;
        /**
         * A single SplitByKey, unlike the list-valued partitionKey and chunkLoads.
         */
        private SplitByKey splitByKey;
        private List<ChunkLoad> chunkLoads;
        private List<CrawlFilterConditions> crawlFilterConditions;

        public String getTargetSchemaName() {
            return targetSchemaName;
        }

        public void setTargetSchemaName(String targetSchemaName) {
            this.targetSchemaName = targetSchemaName;
        }

        public String getTargetTableName() {
            return targetTableName;
        }

        public void setTargetTableName(String targetTableName) {
            this.targetTableName = targetTableName;
        }

        public String getMergedTargetTableName() {
            return mergedTargetTableName;
        }

        public void setMergedTargetTableName(String mergedTargetTableName) {
            this.mergedTargetTableName = mergedTargetTableName;
        }

        public String getWatermarkColumn() {
            return watermarkColumn;
        }

        public void setWatermarkColumn(String watermarkColumn) {
            this.watermarkColumn = watermarkColumn;
        }

        public String getSelectClause() {
            return selectClause;
        }

        public void setSelectClause(String selectClause) {
            this.selectClause = selectClause;
        }

        public String getStorageFormat() {
            return storageFormat;
        }

        public void setStorageFormat(String storageFormat) {
            this.storageFormat = storageFormat;
        }

        public String getSyncType() {
            return syncType;
        }

        public void setSyncType(String syncType) {
            this.syncType = syncType;
        }

        public String getFetchMechanism() {
            return fetchMechanism;
        }

        public void setFetchMechanism(String fetchMechanism) {
            this.fetchMechanism = fetchMechanism;
        }

        public String getSourceRelativePath() {
            return sourceRelativePath;
        }

        public void setSourceRelativePath(String sourceRelativePath) {
            this.sourceRelativePath = sourceRelativePath;
        }

        public String getIncludeFileNameRegex() {
            return includeFileNameRegex;
        }

        public void setIncludeFileNameRegex(String includeFileNameRegex) {
            this.includeFileNameRegex = includeFileNameRegex;
        }

        public String getExcludeFileNameRegex() {
            return excludeFileNameRegex;
        }

        public void setExcludeFileNameRegex(String excludeFileNameRegex) {
            this.excludeFileNameRegex = excludeFileNameRegex;
        }

        public Boolean getInferSchema() {
            return inferSchema;
        }

        public void setInferSchema(Boolean inferSchema) {
            this.inferSchema = inferSchema;
        }

        public Boolean getScd2Table() {
            return scd2Table;
        }

        public void setScd2Table(Boolean scd2Table) {
            this.scd2Table = scd2Table;
        }

        public Boolean getUseCaptureTable() {
            return useCaptureTable;
        }

        public void setUseCaptureTable(Boolean useCaptureTable) {
            this.useCaptureTable = useCaptureTable;
        }

        public Boolean getCrawlDataFilterEnabled() {
            return crawlDataFilterEnabled;
        }

        public void setCrawlDataFilterEnabled(Boolean crawlDataFilterEnabled) {
            this.crawlDataFilterEnabled = crawlDataFilterEnabled;
        }

        public Boolean getJdbcEnabled() {
            return jdbcEnabled;
        }

        public void setJdbcEnabled(Boolean jdbcEnabled) {
            this.jdbcEnabled = jdbcEnabled;
        }

        public Boolean getArchiveEnabled() {
            return archiveEnabled;
        }

        public void setArchiveEnabled(Boolean archiveEnabled) {
            this.archiveEnabled = archiveEnabled;
        }

        public Boolean getGenerateHistoryView() {
            return generateHistoryView;
        }

        public void setGenerateHistoryView(Boolean generateHistoryView) {
            this.generateHistoryView = generateHistoryView;
        }

        public Boolean getExcludeLegacyAuditColumns() {
            return excludeLegacyAuditColumns;
        }

        public void setExcludeLegacyAuditColumns(Boolean excludeLegacyAuditColumns) {
            this.excludeLegacyAuditColumns = excludeLegacyAuditColumns;
        }

        public Boolean getIngestSubDirectories() {
            return ingestSubDirectories;
        }

        public void setIngestSubDirectories(Boolean ingestSubDirectories) {
            this.ingestSubDirectories = ingestSubDirectories;
        }

        public List<String> getNaturalKey() {
            return naturalKey;
        }

        public void setNaturalKey(List<String> naturalKey) {
            this.naturalKey = naturalKey;
        }

        public List<String> getReadSupportedEngines() {
            return readSupportedEngines;
        }

        public void setReadSupportedEngines(List<String> readSupportedEngines) {
            this.readSupportedEngines = readSupportedEngines;
        }

        public List<String> getWriteSupportedEngines() {
            return writeSupportedEngines;
        }

        public void setWriteSupportedEngines(List<String> writeSupportedEngines) {
            this.writeSupportedEngines = writeSupportedEngines;
        }

        public Long getNumberOfBatchesBeforeMerge() {
            return numberOfBatchesBeforeMerge;
        }

        public void setNumberOfBatchesBeforeMerge(Long numberOfBatchesBeforeMerge) {
            this.numberOfBatchesBeforeMerge = numberOfBatchesBeforeMerge;
        }

        public List<PartitionKey> getPartitionKey() {
            return partitionKey;
        }

        public void setPartitionKey(List<PartitionKey> partitionKey) {
            this.partitionKey = partitionKey;
        }

        public SplitByKey getSplitByKey() {
            return splitByKey;
        }

        public void setSplitByKey(SplitByKey splitByKey) {
            this.splitByKey = splitByKey;
        }

        public List<ChunkLoad> getChunkLoads() {
            return chunkLoads;
        }

        public void setChunkLoads(List<ChunkLoad> chunkLoads) {
            this.chunkLoads = chunkLoads;
        }

        public List<CrawlFilterConditions> getCrawlFilterConditions() {
            return crawlFilterConditions;
        }

        public void setCrawlFilterConditions(List<CrawlFilterConditions> crawlFilterConditions) {
            this.crawlFilterConditions = crawlFilterConditions;
        }

        /**
         * Static nested, so it needs no enclosing Configuration or Table instance and can be built
         * on its own, then attached with setPartitionKey.
         */
        public static class PartitionKey {

            private String partitionColumn;
            /**
             * parentColumn and deriveFormat are plain Strings; nothing here checks them against
             * partitionColumn or the table's columns.
             */
            private String parentColumn;
            private String deriveFormat;
            /**
             * A primitive boolean, so it defaults to false and cannot be null, unlike
             * Configuration's Boolean flags; its getter is named getDerivedPartition rather than
             * isDerivedPartition.
             */
            private boolean derivedPartition;

            public String getPartitionColumn() {
                return partitionColumn;
            }

            public void setPartitionColumn(String partitionColumn) {
                this.partitionColumn = partitionColumn;
            }

            public String getParentColumn() {
                return parentColumn;
            }

            public void setParentColumn(String parentColumn) {
                this.parentColumn = parentColumn;
            }

            public String getDeriveFormat() {
                return deriveFormat;
            }

            public void setDeriveFormat(String deriveFormat) {
                this.deriveFormat = deriveFormat;
            }

            public boolean getDerivedPartition() {
                return derivedPartition;
            }

            public void setDerivedPartition(boolean derivedPartition) {
                this.derivedPartition = derivedPartition;
            }
        }

        /** One filter condition of the crawl's WHERE clause. */
        public static class CrawlFilterConditions {

            private String filterColumn;
            /**
             * filterOperator and combineCondition are free-form Strings that nothing here
             * restricts to particular operators or joiners, and filterValue is a String whatever
             * the filtered column's type.
             */
            private String filterOperator;
            private String filterValue;
            private String combineCondition;
            /**
             * A Boolean, so it may be null as well as true or false.
             */
            private Boolean filterValueDisabled;

            public String getFilterColumn() {
                return filterColumn;
            }

            public void setFilterColumn(String filterColumn) {
                this.filterColumn = filterColumn;
            }

            public String getFilterOperator() {
                return filterOperator;
            }

            public void setFilterOperator(String filterOperator) {
                this.filterOperator = filterOperator;
            }

            public String getFilterValue() {
                return filterValue;
            }

            public void setFilterValue(String filterValue) {
                this.filterValue = filterValue;
            }

            public String getCombineCondition() {
                return combineCondition;
            }

            public void setCombineCondition(String combineCondition) {
                this.combineCondition = combineCondition;
            }

            public Boolean getFilterValueDisabled() {
                return filterValueDisabled;
            }

            public void setFilterValueDisabled(Boolean filterValueDisabled) {
                this.filterValueDisabled = filterValueDisabled;
            }
        }

        public static class SplitByKey {

            private String splitColumn;
            /**
             * Primitive, so a SplitByKey whose derivedSplit was never set reads false.
             */
            private boolean derivedSplit;

            public String getSplitColumn() {
                return splitColumn;
            }

            public void setSplitColumn(String splitColumn) {
                this.splitColumn = splitColumn;
            }

            public boolean getDerivedSplit() {
                return derivedSplit;
            }

            public void setDerivedSplit(boolean derivedSplit) {
                this.derivedSplit = derivedSplit;
            }
        }

        /** A column the table is loaded in chunks by. */
        public static class ChunkLoad {

            /**
             * chunkColumn may be null; the deriveFormat and deriveFunction Strings sit beside it
             * with no check that they fit that column.
             */
            private ChunkColumn chunkColumn;
            private String deriveFormat;
            private String deriveFunction;
            /**
             * A primitive boolean that defaults to false.
             */
            private boolean extractFromColumn;

            public ChunkColumn getChunkColumn() {
                return chunkColumn;
            }

            public void setChunkColumn(ChunkColumn chunkColumn) {
                this.chunkColumn = chunkColumn;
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

            public boolean getExtractFromColumn() {
                return extractFromColumn;
            }

            public void setExtractFromColumn(boolean extractFromColumn) {
                this.extractFromColumn = extractFromColumn;
            }

            /**
             * Static nested inside ChunkLoad, so it is created without a ChunkLoad and attached
             * through setChunkColumn.
             */
            public static class ChunkColumn {

                private String columnName;
                /**
                 * An Integer rather than an int, so a ChunkColumn can carry no SQL type at all
                 * (null).
                 */
                private Integer columnSqlType;

                public String getColumnName() {
                    return columnName;
                }

                public void setColumnName(String columnName) {
                    this.columnName = columnName;
                }

                public Integer getColumnSqlType() {
                    return columnSqlType;
                }

                public void setColumnSqlType(Integer columnSqlType) {
                    this.columnSqlType = columnSqlType;
                }
            }
        }
    }
}
