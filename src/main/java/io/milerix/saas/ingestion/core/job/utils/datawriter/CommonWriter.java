/*
 * Concrete writer that hands each batch, segment, streaming and create-table operation to a new
 * IngestionTableWriter for every call. It caches the Spark session from the run-time context at
 * construction. For streaming appends, it widens the stream's schema with the existing table's
 * columns. It then posts that schema as an IWCustomEvent and builds the table description through
 * the inherited getTargetDetails.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.types.StructType;

/**
 * Common class for Data Writer.
 *
 * **/
public class CommonWriter extends AbstractWriter {
    public static final Logger LOG = Logger.getLogger(CommonWriter.class);
    /**
     * A separate field from the inherited targetOptions of the same name; the constructor sets
     * both to the same object.
     */
    CrawlOptions targetOptions = null;
    SparkSession spark = null;

    public CommonWriter(RunTimeContext runTimeContext, CrawlOptions targetOptions) {
        super(runTimeContext, targetOptions);
        spark = runTimeContext
                .engine()
                .iwSparkSessionInstance()
                .sparkSession();
        this.targetOptions = targetOptions;
    }

    @Override
    protected void callWriter(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target, SaveMode saveMode) {
        IngestionTableWriter writer = new IngestionTableWriter();
        // Only Overwrite is routed to overwrite; every other save mode, including ErrorIfExists
        // and Ignore, is treated as append.
        if (saveMode.equals(SaveMode.Overwrite)) {
            writer.overwrite(runTimeContext, dataWrapper, target);
        } else {
            writer.append(runTimeContext, dataWrapper, target);
        }
    }

    @Override
    protected void addSegmentToTarget(SparkTable table) {
        IngestionTableWriter writer = new IngestionTableWriter();

        writer.appendSegmentToTable(runTimeContext, table);
    }

    @Override
    protected StreamingQuery writeToTargetTable(DataStreamWriter<Row> writer, final StructType dfschema, String checkPointLocation) {
        try {
            String schemaName = targetOptions.getTargetSchemaName();
            String tableName = targetOptions.getTargetTableName();

            String storageFormat = targetOptions.getStorageFormat();
            String targetLocation = targetOptions.getTargetPath();
            List<String> partitionColumns = DataWriteUtil.getPartitionColumns(targetOptions.getPartitionKeys(),
            targetOptions.isPartitionedTable(), false);
            // The configured save mode chooses the schema. Append merges the incoming stream
            // schema with the existing table's; any other mode uses the stream schema as it is.
            SaveMode writeMode = targetOptions.getSaveMode();

            StructType dfschemaObject;

            if (writeMode.equals(SaveMode.Append)) {
                dfschemaObject = mergeWithCurrentSchema(schemaName, tableName, dfschema);
            } else {
                dfschemaObject = dfschema;
            }

            // Sends the final schema on Spark's listener bus so that registered listeners receive
            // it; the post happens before writeStreamingData is called.
            spark.sparkContext().listenerBus().post(new IWCustomEvent(dfschemaObject));
            SparkTable table = getTargetDetails(dfschemaObject, schemaName,
                    storageFormat, tableName, targetLocation, partitionColumns, false,targetOptions.isCreateHiveCompatibleTable());

            IngestionSparkTableProperties tableTargetDetails = ((IngestionSparkTableProperties) table.getTableProperties());
            // The checkpoint location reaches the stream writer through the table properties.
            tableTargetDetails.setCheckPointLocation(checkPointLocation);
            tableTargetDetails.setDataframeSchema(dfschemaObject);
            table.setTableProperties(tableTargetDetails);
            IngestionTableWriter streamWriter = new IngestionTableWriter();

            return streamWriter.writeStreamingData(runTimeContext, writer, table);
        } catch (Exception e) {
            throw new IWException("Error while writing data to target location",e);
        }
    }

    /**
     * Existing columns keep their order and columns found only in the incoming schema are added
     * after them: a table with id, name merged with a stream of id, age gives id, name, age. If
     * the table does not exist, the stream schema is returned unchanged.
     */
    private StructType mergeWithCurrentSchema(String schemaName, String tableName, StructType dfschema) {
        String targetTableName = tableName;
        if (StringUtils.isNotEmpty(schemaName))
            targetTableName = schemaName + "." + targetTableName;

        if(spark.catalog().tableExists(schemaName, tableName)) {
            // The condition 1=0 matches no rows, so the query yields the table's schema without
            // reading any data.
            String sql = "select * from " + targetTableName + " where 1=0";
            StructType oldSchema = spark.sql(sql).schema();
            return oldSchema.merge(dfschema);
        }

        return dfschema;
    }

    @Override
    protected void createTable(String schemaName, String tableName, String storageFormat, String targetLocation,
                               StructType dfschema, List<String> partitionColumns, boolean isHiveCompatibleTable) {
        // Built with isCDCJob false and written with the configured save mode, independent of the
        // job's CDC flag.
        SparkTable table = getTargetDetails(dfschema, schemaName,
                storageFormat, tableName, targetLocation, partitionColumns, false,isHiveCompatibleTable);
        IngestionTableWriter writer = new IngestionTableWriter();
        writer.createTable(spark, table, targetOptions.getSaveMode());
    }

}
