// Stand-in for the platform data library's Delta merge handler: SCD1/SCD2 merge of incoming rows with delta-core's DeltaTable.merge.
package io.milerix.data.connector.target.writer;

import io.delta.tables.DeltaTable;
import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.impl.DeltaTargetWriter;
import io.milerix.data.connector.target.writer.impl.TableTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

public class DeltaMergeHandler extends MergeHandler {

    private static final Logger LOG = Logger.getLogger(DeltaMergeHandler.class);

    private static final String DELETED = "__merge_deleted";
    private static final String INSERT = "__merge_insert";
    private static final String KEY_PREFIX = "__merge_key_";

    protected final DeltaTargetWriter deltaWriter;

    public DeltaMergeHandler(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable targetTable, DeltaTargetWriter writer) {
        super(runTimeContext, dataWrapper, targetTable, writer);
        this.deltaWriter = writer;
    }

    /**
     * Merges into the Delta table at the target location in one commit, then makes sure the
     * catalog table exists. Without a Delta table there yet, the rows are written as the first version.
     */
    @Override
    public void merge() {
        SparkSession spark = sparkSession();
        SparkTable table = (SparkTable) targetTable;
        SparkTableProperties properties = table.getTableProperties();
        String location = properties.getLocation();
        Dataset<Row> incoming = incomingRows(spark, properties);

        TableTargetWriter.getConfWithStorageKeys(spark, runTimeContext.dataLake().fsConfiguration());
        if (!DeltaTable.isDeltaTable(spark, location)) {
            LOG.info("No Delta table at " + location + ", writing the first version");
            Dataset<Row> rows = properties.isSCD2Merge() ? scd2Versions(incoming, properties) : scd1Upserts(incoming, properties);
            deltaWriter.append(runTimeContext, new SparkDataWrapper(rows), targetTable);
            return;
        }
        DeltaTable target = DeltaTable.forPath(spark, location);
        if (properties.isSCD2Merge()) {
            scd2Merge(target, incoming, properties);
        } else {
            scd1Merge(target, incoming, properties);
        }
        deltaWriter.createTable(spark, table, SaveMode.Append);
        LOG.info("Merged into Delta table at " + location);
    }

    /** Matched and deleted: delete; matched: update; not matched and not deleted: insert. */
    private void scd1Merge(DeltaTable target, Dataset<Row> incoming, SparkTableProperties properties) {
        Dataset<Row> source = incoming.withColumn(DELETED, deleted(incoming, properties));
        Map<String, Column> values = sourceValues(target, incoming.columns());
        List<String> on = new ArrayList<>();
        for (String key : properties.getNaturalKeys()) {
            on.add("t.`" + key + "` = s.`" + key + "`");
        }
        target.as("t").merge(source.as("s"), String.join(" AND ", on))
                .whenMatched("s." + DELETED).delete()
                .whenMatched().update(values)
                .whenNotMatched("NOT s." + DELETED).insert(values)
                .execute();
    }

    /**
     * The source holds the new versions (never matching, inserted) and one closing row per incoming
     * key (matching the active target row, which it closes at the first incoming start).
     */
    private void scd2Merge(DeltaTable target, Dataset<Row> incoming, SparkTableProperties properties) {
        List<String> keys = properties.getNaturalKeys();
        Dataset<Row> versions = scd2Versions(incoming, properties);
        Dataset<Row> closeTimes = closeTimes(incoming, properties);
        List<Column> closing = new ArrayList<>();
        List<String> on = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            closing.add(functions.col(keys.get(i)).as(KEY_PREFIX + i));
            on.add("t.`" + keys.get(i) + "` = s.`" + KEY_PREFIX + i + "`");
        }
        closing.add(functions.col(CLOSE_AT));
        on.add("t.`" + properties.getActiveFlagColumnName() + "` = true");
        Dataset<Row> source = versions.withColumn(INSERT, functions.lit(true))
                .unionByName(closeTimes.select(closing.toArray(new Column[0])).withColumn(INSERT, functions.lit(false)), true);

        Map<String, Column> close = new LinkedHashMap<>();
        close.put(properties.getActiveFlagColumnName(), functions.lit(false));
        close.put(properties.getEffectiveEndTimeColumnName(), functions.col("s." + CLOSE_AT));
        target.as("t").merge(source.as("s"), String.join(" AND ", on))
                .whenMatched().update(close)
                .whenNotMatched("s." + INSERT).insert(sourceValues(target, versions.columns()))
                .execute();
    }

    /** Target column -> source column, for the incoming columns the Delta table has (matched ignoring case). */
    private static Map<String, Column> sourceValues(DeltaTable target, String[] incomingColumns) {
        Map<String, Column> values = new LinkedHashMap<>();
        for (String targetColumn : target.toDF().columns()) {
            for (String column : incomingColumns) {
                if (column.equalsIgnoreCase(targetColumn)) {
                    values.put(targetColumn, functions.col("s.`" + column + "`"));
                }
            }
        }
        return values;
    }
}
