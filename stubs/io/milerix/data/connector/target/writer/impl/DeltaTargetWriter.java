// Stand-in for the platform data library's Delta Lake writer: writes Delta files with delta-core and registers the table over them.
package io.milerix.data.connector.target.writer.impl;

import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.DeltaMergeHandler;
import io.milerix.data.connector.target.writer.MergeHandler;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

public class DeltaTargetWriter extends TableTargetWriter {

    private static final Logger LOG = Logger.getLogger(DeltaTargetWriter.class);

    @Override
    public void merge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        getMergeHandler(runTimeContext, target, (SparkDataWrapper) dataWrapper).merge();
    }

    /** Saves Delta files at the table's location (new columns are added), then registers the table. */
    @Override
    public void write(SparkSession sparkSession, DataFrameWriter writer, SaveMode saveMode, SparkTable target) {
        writer.mode(saveMode).format("delta").option("mergeSchema", "true")
                .save(target.getTableProperties().getLocation());
        createTable(sparkSession, target, saveMode);
    }

    /** CREATE TABLE IF NOT EXISTS over the location; the schema comes from the Delta log. */
    @Override
    public void createTable(SparkSession sparkSession, SparkTable target, SaveMode saveMode) {
        String schemaName = target.getSchema() == null ? null : target.getSchema().getName();
        String tableName = target.getTableName();
        if (StringUtils.isEmpty(tableName)) {
            LOG.info("No table name given, files written without a catalog table");
            return;
        }
        if (StringUtils.isNotEmpty(schemaName)) {
            createDatabaseIfNotExists(sparkSession, schemaName);
        }
        executeSparkStatement(sparkSession, "CREATE TABLE IF NOT EXISTS " + quotedName(schemaName, tableName)
                + " USING DELTA LOCATION '" + target.getTableProperties().getLocation() + "'");
    }

    @Override
    public MergeHandler getMergeHandler(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        return getMergeHandler(runTimeContext, target, (SparkDataWrapper) dataWrapper);
    }

    protected DeltaMergeHandler getMergeHandler(RunTimeContext runTimeContext, BaseTable target, SparkDataWrapper dataWrapper) {
        return new DeltaMergeHandler(runTimeContext, dataWrapper, target, this);
    }
}
