// Stand-in for the platform data library's merge handler: SCD1/SCD2 merge of incoming rows into a file table by rewriting it.
package io.milerix.data.connector.target.writer;

import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.impl.TableTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.expressions.WindowSpec;
import org.apache.spark.sql.functions;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public class MergeHandler {

    private static final Logger LOG = Logger.getLogger(MergeHandler.class);

    protected static final String CLOSE_AT = "__merge_close_at";

    protected final RunTimeContext runTimeContext;
    protected final DataWrapper dataWrapper;
    protected final BaseTable targetTable;
    protected final Writer writer;

    public MergeHandler(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable targetTable, Writer writer) {
        this.runTimeContext = runTimeContext;
        this.dataWrapper = dataWrapper;
        this.targetTable = targetTable;
        this.writer = writer;
    }

    /**
     * Builds the merged table (SCD1 or SCD2 on the natural keys), materialises it next to the
     * target (the target is read lazily from the path being replaced), then overwrites the target
     * through the writer, which also refreshes the catalog table.
     */
    public void merge() {
        SparkSession spark = sparkSession();
        SparkTable table = (SparkTable) targetTable;
        SparkTableProperties properties = table.getTableProperties();
        Dataset<Row> incoming = incomingRows(spark, properties);

        Dataset<Row> target = readTarget(spark, table);
        Dataset<Row> merged;
        if (target == null) {
            merged = properties.isSCD2Merge() ? scd2Versions(incoming, properties) : scd1Upserts(incoming, properties);
        } else if (properties.isSCD2Merge()) {
            merged = scd2Rewrite(target, incoming, properties);
        } else {
            merged = scd1Rewrite(target, incoming, properties);
        }

        Path staging = new Path(properties.getLocation()).suffix("_merge_staging");
        try {
            FileSystem fs = staging.getFileSystem(
                    TableTargetWriter.getConfWithStorageKeys(spark, runTimeContext.dataLake().fsConfiguration()));
            try {
                merged.write().mode(SaveMode.Overwrite).parquet(staging.toString());
                writer.overwrite(runTimeContext, new SparkDataWrapper(spark.read().parquet(staging.toString())), targetTable);
            } finally {
                fs.delete(staging, true);
            }
        } catch (IOException e) {
            throw new RuntimeException("Merge into " + properties.getLocation() + " failed", e);
        }
        LOG.info("Merged into " + properties.getLocation());
    }

    protected SparkSession sparkSession() {
        return runTimeContext.engine().iwSparkSessionInstance().sparkSession();
    }

    /** The incoming rows, de-duplicated when asked. */
    protected Dataset<Row> incomingRows(SparkSession spark, SparkTableProperties properties) {
        if (properties.getNaturalKeys() == null || properties.getNaturalKeys().isEmpty()) {
            throw new IllegalArgumentException("A merge needs natural keys");
        }
        Dataset<Row> rows = ((SparkDataWrapper) dataWrapper).getDataset(spark);
        return properties.isPerformDedup() ? dedupe(rows, properties) : rows;
    }

    /** The current rows: the catalog table if there is one, else the files, else null (first run). */
    private Dataset<Row> readTarget(SparkSession spark, SparkTable table) {
        SparkTableProperties properties = table.getTableProperties();
        String schemaName = table.getSchema() == null ? null : table.getSchema().getName();
        String name = StringUtils.isEmpty(schemaName) ? table.getTableName() : schemaName + "." + table.getTableName();
        if (StringUtils.isNotEmpty(table.getTableName()) && spark.catalog().tableExists(name)) {
            spark.catalog().refreshTable(name);
            return spark.table(name);
        }
        Path location = new Path(properties.getLocation());
        try {
            FileSystem fs = location.getFileSystem(
                    TableTargetWriter.getConfWithStorageKeys(spark, runTimeContext.dataLake().fsConfiguration()));
            if (fs.exists(location)) {
                return spark.read().format(properties.getFileFormat()).load(properties.getLocation());
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + properties.getLocation(), e);
        }
        return null;
    }

    /** SCD1: rows of incoming keys are replaced (or dropped, when deleted), the others stay. */
    private Dataset<Row> scd1Rewrite(Dataset<Row> target, Dataset<Row> incoming, SparkTableProperties properties) {
        List<String> keys = properties.getNaturalKeys();
        Dataset<Row> untouched = target.join(incoming.select(columns(keys)).distinct(), seq(keys), "left_anti");
        return untouched.unionByName(scd1Upserts(incoming, properties), true);
    }

    /** SCD2: active rows of incoming keys are closed at the first incoming start, the new versions are added. */
    private Dataset<Row> scd2Rewrite(Dataset<Row> target, Dataset<Row> incoming, SparkTableProperties properties) {
        List<String> keys = properties.getNaturalKeys();
        String active = properties.getActiveFlagColumnName();
        String end = properties.getEffectiveEndTimeColumnName();
        Column close = functions.coalesce(functions.col(active), functions.lit(false))
                .and(functions.col(CLOSE_AT).isNotNull());
        Dataset<Row> closed = target.join(closeTimes(incoming, properties), seq(keys), "left")
                .withColumn(end, functions.when(close, functions.col(CLOSE_AT)).otherwise(functions.col(end)))
                .withColumn(active, functions.when(close, functions.lit(false)).otherwise(functions.col(active)))
                .select(columns(Arrays.asList(target.columns())));
        return closed.unionByName(scd2Versions(incoming, properties), true);
    }

    /** SCD1 rows to write: the incoming rows, without the deleted ones when deletes are handled. */
    protected static Dataset<Row> scd1Upserts(Dataset<Row> incoming, SparkTableProperties properties) {
        return incoming.where(functions.not(deleted(incoming, properties)));
    }

    /**
     * SCD2 rows to insert: per key, ordered by effective start, each version ends where the next
     * starts and only the last stays active; deleted versions are left out when deletes are handled.
     */
    protected static Dataset<Row> scd2Versions(Dataset<Row> incoming, SparkTableProperties properties) {
        String start = properties.getEffectiveStartTimeColumnName();
        String end = properties.getEffectiveEndTimeColumnName();
        String next = "__merge_next_start";
        WindowSpec byKey = Window.partitionBy(columns(properties.getNaturalKeys())).orderBy(functions.col(start));
        Dataset<Row> versions = incoming
                .withColumn(next, functions.lead(functions.col(start), 1).over(byKey))
                .withColumn(end, functions.coalesce(functions.col(next), functions.col(end)))
                .withColumn(properties.getActiveFlagColumnName(), functions.col(next).isNull())
                .drop(next);
        return versions.where(functions.not(deleted(versions, properties)));
    }

    /** Per incoming key, the time its active row is closed at: the earliest incoming effective start. */
    protected static Dataset<Row> closeTimes(Dataset<Row> incoming, SparkTableProperties properties) {
        return incoming.groupBy(columns(properties.getNaturalKeys()))
                .agg(functions.min(properties.getEffectiveStartTimeColumnName()).as(CLOSE_AT));
    }

    /** True for rows flagged deleted, when deletes are handled and the rows carry the delete column. */
    protected static Column deleted(Dataset<Row> rows, SparkTableProperties properties) {
        String deleteColumn = properties.getDeleteColumn();
        if (!properties.isHandleDeletes() || StringUtils.isEmpty(deleteColumn)
                || Arrays.stream(rows.columns()).noneMatch(deleteColumn::equalsIgnoreCase)) {
            return functions.lit(false);
        }
        return functions.coalesce(rows.col(deleteColumn).cast("boolean"), functions.lit(false));
    }

    /** One row per natural key: the row with the highest de-dup columns wins. */
    public static Dataset<Row> dedupe(Dataset<Row> rows, SparkTableProperties properties) {
        List<String> keys = properties.getNaturalKeys();
        List<String> dedupColumns = properties.getDedupColumns();
        if (dedupColumns == null || dedupColumns.isEmpty()) {
            return rows.dropDuplicates(keys.toArray(new String[0]));
        }
        Column[] order = dedupColumns.stream().map(functions::desc).toArray(Column[]::new);
        String rank = "__merge_rank";
        return rows.withColumn(rank, functions.row_number().over(Window.partitionBy(columns(keys)).orderBy(order)))
                .where(functions.col(rank).equalTo(1))
                .drop(rank);
    }

    protected static Column[] columns(List<String> names) {
        return names.stream().map(functions::col).toArray(Column[]::new);
    }

    protected static Seq<String> seq(List<String> names) {
        return JavaConverters.asScalaBufferConverter(names).asScala().toSeq();
    }
}
