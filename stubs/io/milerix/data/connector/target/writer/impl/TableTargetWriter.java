// Stand-in for the platform data library's file-table writer: writes files with Spark, then creates or refreshes the catalog table over them.
package io.milerix.data.connector.target.writer.impl;

import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.MergeHandler;
import io.milerix.data.connector.target.writer.Writer;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.streaming.StreamingQuery;

public class TableTargetWriter implements Writer {

    private static final Logger LOG = Logger.getLogger(TableTargetWriter.class);

    /** What OSS Delta answers to ANALYZE TABLE on a Delta table (the Databricks runtime runs it). */
    private static final String ANALYZE_REFUSAL = "ANALYZE TABLE is not supported for v2 tables";

    @Override
    public void append(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        writeData(runTimeContext, dataWrapper, target, SaveMode.Append);
    }

    @Override
    public void overwrite(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        writeData(runTimeContext, dataWrapper, target, SaveMode.Overwrite);
    }

    @Override
    public void merge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        getMergeHandler(runTimeContext, dataWrapper, target).merge();
    }

    @Override
    public void appendMerge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        SparkSession sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        SparkTableProperties properties = ((SparkTable) target).getTableProperties();
        Dataset<Row> rows = ((SparkDataWrapper) dataWrapper).getDataset(sparkSession);
        if (properties.isPerformDedup()) {
            rows = MergeHandler.dedupe(rows, properties);
        }
        append(runTimeContext, new SparkDataWrapper(rows), target);
    }

    private void writeData(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target, SaveMode saveMode) {
        SparkSession sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        SparkTable table = (SparkTable) target;
        List<String> partitionColumns = table.getTableProperties().getPartitionByColumns();
        DataFrameWriter<Row> writer = ((SparkDataWrapper) dataWrapper).getDataset(sparkSession).write();
        if (partitionColumns != null && !partitionColumns.isEmpty()) {
            writer.partitionBy(partitionColumns.toArray(new String[0]));
        }
        write(sparkSession, writer, saveMode, table);
    }

    /** Saves the files at the table's location in its file format, then creates or refreshes the table. */
    public void write(SparkSession sparkSession, DataFrameWriter writer, SaveMode saveMode, SparkTable target) {
        SparkTableProperties properties = target.getTableProperties();
        writer.mode(saveMode).format(properties.getFileFormat()).save(properties.getLocation());
        createTable(sparkSession, target, saveMode);
    }

    /**
     * Registers an external table over the location (schema read from the files) or, if the table
     * exists, keeps its definition and refreshes it; then registers the partitions. No table name: no table.
     */
    public void createTable(SparkSession sparkSession, SparkTable target, SaveMode saveMode) {
        String schemaName = target.getSchema() == null ? null : target.getSchema().getName();
        String tableName = target.getTableName();
        if (StringUtils.isEmpty(tableName)) {
            LOG.info("No table name given, files written without a catalog table");
            return;
        }
        SparkTableProperties properties = target.getTableProperties();
        String table = quotedName(schemaName, tableName);
        boolean exists;
        if (StringUtils.isNotEmpty(schemaName)) {
            createDatabaseIfNotExists(sparkSession, schemaName);
            exists = sparkSession.catalog().tableExists(schemaName, tableName);
        } else {
            exists = sparkSession.catalog().tableExists(tableName);
        }
        if (exists) {
            executeSparkStatement(sparkSession, "REFRESH TABLE " + table);
        } else {
            // Columns and partition columns are inferred from the files and the directory layout.
            executeSparkStatement(sparkSession, "CREATE TABLE " + table + " USING " + properties.getFileFormat()
                    + " LOCATION '" + properties.getLocation() + "'");
        }
        if (isPartitioned(sparkSession, schemaName, tableName)) {
            executeSparkStatement(sparkSession, "MSCK REPAIR TABLE " + table + " SYNC PARTITIONS");
        }
    }

    private static boolean isPartitioned(SparkSession sparkSession, String schemaName, String tableName) {
        try {
            return (StringUtils.isNotEmpty(schemaName)
                    ? sparkSession.catalog().listColumns(schemaName, tableName)
                    : sparkSession.catalog().listColumns(tableName))
                    .filter("isPartition").count() > 0;
        } catch (AnalysisException e) {
            throw new RuntimeException(e);
        }
    }

    public StreamingQuery writeStreamingData(RunTimeContext runTimeContext, DataStreamWriter<Row> writer, BaseTable target) {
        throw new UnsupportedOperationException("Streaming writes are provided by the ingestion writers");
    }

    public void appendSegmentToTable(RunTimeContext runTimeContext, BaseTable target) {
        throw new UnsupportedOperationException("Segment appends are provided by the ingestion writers");
    }

    public MergeHandler getMergeHandler(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        return new MergeHandler(runTimeContext, dataWrapper, target, this);
    }

    /**
     * Runs one SQL statement. OSS Delta refuses ANALYZE TABLE on Delta tables, which the Databricks
     * runtime accepts: exactly that refusal counts as done and is logged.
     */
    protected void executeSparkStatement(SparkSession sparkSession, String statement) {
        try {
            sparkSession.sql(statement);
        } catch (Exception e) {
            if (e instanceof AnalysisException
                    && statement.trim().toUpperCase().startsWith("ANALYZE TABLE")
                    && String.valueOf(e.getMessage()).contains(ANALYZE_REFUSAL)) {
                LOG.info("Statistics not computed, the table is a Delta table: " + statement);
                return;
            }
            throw e;
        }
    }

    protected void createDatabaseIfNotExists(SparkSession sparkSession, String schemaName) {
        executeSparkStatement(sparkSession, "CREATE DATABASE IF NOT EXISTS `" + schemaName + "`");
    }

    /** The session's Hadoop configuration with the data lake's storage keys set on it. */
    public static Configuration getConfWithStorageKeys(SparkSession sparkSession, FSConfiguration fsConfiguration) {
        Configuration conf = sparkSession.sparkContext().hadoopConfiguration();
        fsConfiguration.fsConfigurationProperties().forEach(conf::set);
        return conf;
    }

    static String quotedName(String schemaName, String tableName) {
        if (StringUtils.isEmpty(schemaName)) {
            return "`" + tableName + "`";
        }
        return "`" + schemaName + "`.`" + tableName + "`";
    }
}
