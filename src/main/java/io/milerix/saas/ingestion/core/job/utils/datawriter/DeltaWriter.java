/*
 * AbstractWriter implementation for Delta targets. Each hook creates a fresh
 * IngestionDeltaTargetWriter and delegates to it, passing the run-time context or the session
 * taken from it. The streaming hook builds a SparkTable description carrying the checkpoint
 * location and stream schema, posts that schema on the Spark listener bus, and returns the query
 * started by the delegate.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import io.milerix.data.DataWrapper;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.utils.IWCustomEvent;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.types.StructType;

public class DeltaWriter extends AbstractWriter {

    public static final Logger LOG = Logger.getLogger(DeltaWriter.class);

    CrawlOptions targetOptions = null;
    SparkSession spark = null;

    /**
     * The session comes from the run-time context's engine, not from the caller. targetOptions is
     * kept here for the Delta-specific overrides.
     */
    public DeltaWriter(RunTimeContext runTimeContext, CrawlOptions targetOptions) {
        super(runTimeContext, targetOptions);
        this.spark = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        this.targetOptions = targetOptions;
    }

    @Override
    protected void callWriter(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target, SaveMode saveMode) {
        IngestionDeltaTargetWriter writer = new IngestionDeltaTargetWriter();
        if (saveMode.equals(SaveMode.Overwrite)) {
            writer.overwrite(runTimeContext, dataWrapper, target);
        } else {
            writer.append(runTimeContext, dataWrapper, target);
        }
    }

    @Override
    protected IngestionSparkTableProperties getIngestionSparkTableProperties(StructType dfSchema,
                                                                             String storageFormat,
                                                                             String targetLocation,
                                                                             List<String> partitionColumns,
                                                                             boolean isCDCJob) {
        // Starts from the base properties and adds the two Delta write flags taken from the
        // options.
        IngestionSparkTableProperties tableProperties = super.getIngestionSparkTableProperties(dfSchema, storageFormat,
                targetLocation, partitionColumns, isCDCJob);
        tableProperties.setOptimizeDeltaWrite(targetOptions.isOptimizeDeltaWrite());
        tableProperties.setAutoCompactDeltaTable(targetOptions.isAutoCompactDeltaTable());
        return tableProperties;
    }

    @Override
    protected void addSegmentToTarget(SparkTable table) {
        IngestionDeltaTargetWriter writer = new IngestionDeltaTargetWriter();
        writer.appendSegmentToTable(runTimeContext, table);
    }

    @Override
    protected StreamingQuery writeToTargetTable(DataStreamWriter<Row> writer, StructType dfschema, String checkPointLocation) {
        try {
            String schemaName = targetOptions.getTargetSchemaName();
            String tableName = targetOptions.getTargetTableName();
            String storageFormat = targetOptions.getStorageFormat();
            String targetLocation = targetOptions.getTargetPath();
            List<String> partitionColumns = DataWriteUtil.getPartitionColumns(targetOptions.getPartitionKeys(),
                    targetOptions.isPartitionedTable(), false);
            // The Delta mergeSchema option lets new columns in the stream extend the target table
            // schema instead of failing the write.
            writer.option("mergeSchema", "true");

//          Post the Event to listener of the dfSchema
            spark.sparkContext().listenerBus().post(new IWCustomEvent(dfschema));

            SparkTable table = getTargetDetails(dfschema, schemaName, storageFormat, tableName, targetLocation, partitionColumns,
                    false, targetOptions.isCreateHiveCompatibleTable());

            // Casting here assumes getTargetDetails stored IngestionSparkTableProperties. The
            // properties are updated with checkpoint and schema and then set back on the table
            // before the write.
            IngestionSparkTableProperties tableTargetDetails = (IngestionSparkTableProperties) table.getTableProperties();
            tableTargetDetails.setCheckPointLocation(checkPointLocation);
            tableTargetDetails.setDataframeSchema(dfschema);

            table.setTableProperties(tableTargetDetails);

            IngestionDeltaTargetWriter streamWriter = new IngestionDeltaTargetWriter();

            return streamWriter.writeStreamingData(runTimeContext, writer, table);
        } catch (Exception e) {
            throw new IWException("Error while writing data to target location", e);
        }
    }

    @Override
    protected void createTable(String schemaName, String tableName, String storageFormat, String targetLocation,
                               StructType dfschema, List<String> partitionColumns, boolean isHiveCompatibleTable) {
        SparkTable table = getTargetDetails(dfschema, schemaName, storageFormat, tableName, targetLocation, partitionColumns,
                false, isHiveCompatibleTable);
        IngestionDeltaTargetWriter writer = new IngestionDeltaTargetWriter();
        writer.createTable(spark, table, targetOptions.getSaveMode());
    }

    @Override
    protected void runStorageFormatSpecificQueries(String schemaName, String tableName) {
        IngestionDeltaTargetWriter writer = new IngestionDeltaTargetWriter();
        writer.runStorageFormatSpecificQueries(spark, schemaName, tableName);
    }

}
