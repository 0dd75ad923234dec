/*
 * Job document model with top-level identity, type and status fields, plus a Params object for
 * per-run settings. Params carries the list of tables to process and group-wide concurrency
 * limits. Each table entry can carry its own configuration, export configuration and segment list,
 * so a reader walks from job to params, then tables, then segments. All classes are plain mutable
 * beans, and nothing here checks that lists are present or non-empty.
 */
package io.milerix.saas.ingestion.pojo;

import io.milerix.saas.ingestion.pojo.export.ExportConfiguration;

import java.util.List;

/** A job record (collection "jobs"); the ingestion code only reads it. */
public class Job {

    private String id;
    private String entityId;
    private String entityType;
    private String subEntityType;
    private String jobType;
    private String status;
    /**
     * Build start and end times are kept as strings, not dates, so any parsing or comparison is
     * left to the caller.
     */
    private String buildStartedAt;
    private String buildEndedAt;
    /**
     * Null until set, so getParams() on a bare Job returns null; callers reaching tables or
     * tableGroup must check it first.
     */
    private Params params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getSubEntityType() {
        return subEntityType;
    }

    public void setSubEntityType(String subEntityType) {
        this.subEntityType = subEntityType;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBuildStartedAt() {
        return buildStartedAt;
    }

    public void setBuildStartedAt(String buildStartedAt) {
        this.buildStartedAt = buildStartedAt;
    }

    public String getBuildEndedAt() {
        return buildEndedAt;
    }

    public void setBuildEndedAt(String buildEndedAt) {
        this.buildEndedAt = buildEndedAt;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Static nested, so it can be built without an enclosing Job and attached later through
     * setParams.
     */
    public static class Params {

        private List<Table> tables;
        private TableGroup tableGroup;
        /**
         * Boxed, so it can be null when never set, as well as true or false; purgeMetaData below
         * is primitive and reads false when absent.
         */
        private Boolean runSegmentsInSingleJob;
        private boolean purgeMetaData;
        private String source;

        /**
         * Returns the stored list itself, not a copy; adding or removing entries through it
         * changes this Params.
         */
        public List<Table> getTables() {
            return tables;
        }

        public void setTables(List<Table> tables) {
            this.tables = tables;
        }

        public TableGroup getTableGroup() {
            return tableGroup;
        }

        public void setTableGroup(TableGroup tableGroup) {
            this.tableGroup = tableGroup;
        }

        public Boolean getRunSegmentsInSingleJob() {
            return runSegmentsInSingleJob;
        }

        public void setRunSegmentsInSingleJob(Boolean runSegmentsInSingleJob) {
            this.runSegmentsInSingleJob = runSegmentsInSingleJob;
        }

        public boolean getPurgeMetaData() {
            return purgeMetaData;
        }

        public void setPurgeMetaData(boolean purgeMetaData) {
            this.purgeMetaData = purgeMetaData;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        /** A table entry of the job: which table, its load quota and, for segment loads, the segments. */
        public static class Table {

            private String id;
            private String tableName;
            private String targetBasePath;
            /**
             * Boxed, so null means the field was never set, which is distinct from an explicit
             * zero.
             */
            private Integer connectionQuota;
            /**
             * Written with its full package name because, inside this scope, the nested class
             * Table shadows the package's top-level Table. The short form Table.Configuration
             * would resolve against this nested class, which has no Configuration member, and
             * would not compile.
             */
            private io.milerix.saas.ingestion.pojo.Table.Configuration configuration;
            private ExportConfiguration exportConfiguration;
            /**
             * Refers to the top-level Segment type of this package; the field starts null, so
             * callers must check it before iterating.
             */
            private List<Segment> segmentList;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getTableName() {
                return tableName;
            }

            public void setTableName(String tableName) {
                this.tableName = tableName;
            }

            public String getTargetBasePath() {
                return targetBasePath;
            }

            public void setTargetBasePath(String targetBasePath) {
                this.targetBasePath = targetBasePath;
            }

            public Integer getConnectionQuota() {
                return connectionQuota;
            }

            public void setConnectionQuota(Integer connectionQuota) {
                this.connectionQuota = connectionQuota;
            }

            public io.milerix.saas.ingestion.pojo.Table.Configuration getConfiguration() {
                return configuration;
            }

            public void setConfiguration(io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
                this.configuration = configuration;
            }

            public ExportConfiguration getExportConfiguration() {
                return exportConfiguration;
            }

            public void setExportConfiguration(ExportConfiguration exportConfiguration) {
                this.exportConfiguration = exportConfiguration;
            }

            public List<Segment> getSegmentList() {
                return segmentList;
            }

            public void setSegmentList(List<Segment> segmentList) {
                this.segmentList = segmentList;
            }
        }

        /**
         * Limits shared by the whole table group; both are boxed Integers, so either may be null
         * when unset, and unboxing one without a check throws NullPointerException.
         */
        public static class TableGroup {

            private Integer maxConnections;
            private Integer maxParallelEntities;

            public Integer getMaxConnections() {
                return maxConnections;
            }

            public void setMaxConnections(Integer maxConnections) {
                this.maxConnections = maxConnections;
            }

            public Integer getMaxParallelEntities() {
                return maxParallelEntities;
            }

            public void setMaxParallelEntities(Integer maxParallelEntities) {
                this.maxParallelEntities = maxParallelEntities;
            }
        }
    }
}
