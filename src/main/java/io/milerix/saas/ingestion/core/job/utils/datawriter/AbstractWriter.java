/*
 * Turns a transformed Spark dataset into writes to the target table described by a CrawlOptions
 * and, if configured, to a matching archive table. write runs writeToTarget and then
 * writeToArchive. Each of these builds a SparkTable through getTargetDetails and passes it to the
 * subclass's callWriter. Chunk-load jobs first overwrite a separate segment table and then fold it
 * into the real table through appendSegmentToTarget and addSegmentToTarget. writeStreams is the
 * streaming path: it sets a trigger on the stream writer and leaves building and starting the
 * query to writeToTargetTable, which subclasses override.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.streaming.Trigger;
import org.apache.spark.sql.types.StructType;

/**
 * Common class for Data Writers.
 *
 * **/
public abstract class AbstractWriter {

    public static final Logger LOG = Logger.getLogger(AbstractWriter.class);
    /**
     * Supplies every table name, path, storage format and job flag the write methods read; the
     * constructor stores it and nothing in this class reassigns it.
     */
    CrawlOptions targetOptions = null;
    /**
     * Provides the Spark session used by the catalog checks and by the job description in
     * writeStreams, and is passed to callWriter for the actual writes.
     */
    public RunTimeContext runTimeContext;

    public AbstractWriter(RunTimeContext runTimeContext, CrawlOptions targetOptions) {
        this.targetOptions = targetOptions;
        this.runTimeContext = runTimeContext;
    }

    /**
     * Method to check if the target Table Exist in the Spark catalog
     */
    protected boolean doesTableExists(String schemaName, String tableName) {
        // Any exception from the catalog lookup is logged and reported as false, so callers cannot
        // tell a lookup error from a missing table.
        try {
            return runTimeContext
                    .engine()
                    .iwSparkSessionInstance()
                    .sparkSession()
                    .catalog()
                    .tableExists(schemaName, tableName);
        } catch (Exception e) {
            LOG.error(e);
            return false;
        }
    }
    /**
     * Method to check if the target Database Exist in the Spark catalog
     */
    protected boolean doesDatabaseExists(String schemaName) {
        // As in doesTableExists, an error during the lookup is logged and turned into false
        // instead of propagating.
        try {
            return runTimeContext
                    .engine()
                    .iwSparkSessionInstance()
                    .sparkSession()
                    .catalog()
                    .databaseExists(schemaName);
        } catch (Exception e) {
            LOG.error(e);
            return false;
        }
    }
    /**
     * Method to write data to target Table (and) archive table if archiving is enabled.
     * @param
     *      dfToWrite - Output of transformations.
     * @return
     *      Nothing.
     */
    protected void write(Dataset<Row> dfToWrite) {
        // Target first, archive second, so a failed target write means the archive is never
        // attempted. Both helpers already wrap their errors in RuntimeException, so the
        // IWException thrown here carries that wrapper as its cause.
        try {
            writeToTarget(dfToWrite);
            writeToArchive(dfToWrite);
        } catch (Exception e) {
            throw new IWException(e);
        }
    }

    /**
     * Method to write data to target Table
     * @param
     *      dfToWrite - Output of transformations.
     * @return
     *      Nothing.
     * **/
    protected void writeToTarget(Dataset<Row> dfToWrite) {
        try {
            // The same wrapper is handed to callWriter whether the rows go to the segment table or
            // straight to the target.
            DataWrapper wrapper = new SparkDataWrapper(dfToWrite);

            String schemaName = targetOptions.getTargetSchemaName();
            String storageFormat = targetOptions.getStorageFormat();
            String tableName = targetOptions.getTargetTableName();
            String targetLocation = targetOptions.getTargetPath();
            boolean isCDCJob = targetOptions.isCDCJob();
            // With isArchive false, only the configured partition keys are used, and only when the
            // table is marked partitioned; otherwise the list is empty.
            List<String> partitionColumns = DataWriteUtil.getPartitionColumns(targetOptions.getPartitionKeys(),
                    targetOptions.isPartitionedTable(), false);

            // Chunk loads write in two steps: the rows go to a separate segment table at the chunk
            // location, and appendSegmentToTarget then adds that segment to the real target. In
            // this branch the target itself is never passed to callWriter.
            if (targetOptions.isChunkLoadJob()) {
                    String segmentTableName = targetOptions.getChunkTableName();
                    String segmentLocation = targetOptions.getChunkLocation();

                    SparkTable table = getTargetDetails(dfToWrite.schema(), schemaName, storageFormat, segmentTableName,
                                    segmentLocation, partitionColumns, isCDCJob, targetOptions.isCreateHiveCompatibleTable());

                    // Overwrite is applied to the segment table named by the chunk table name, not
                    // to the target named by tableName.
                    callWriter(runTimeContext, wrapper, table, SaveMode.Overwrite);
                    // The target is described with the same schema, storage format and partition
                    // columns as the segment, so the two layouts match when the segment is added.
                    appendSegmentToTarget(dfToWrite.schema(), schemaName, tableName, storageFormat,
                            targetLocation, segmentTableName, segmentLocation,partitionColumns,
                            targetOptions.isCreateHiveCompatibleTable());
            } else {
                // Non-chunk jobs overwrite the target table in a single step.
                SparkTable table = getTargetDetails(dfToWrite.schema(), schemaName, storageFormat, tableName,
                        targetLocation, partitionColumns, isCDCJob, targetOptions.isCreateHiveCompatibleTable());

                callWriter(runTimeContext, wrapper, table, SaveMode.Overwrite);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while writing data to disk",e);
        }
    }

    /**
     * Method to write data to archive table.
     * @param
     *      dfToWrite - Output of transformations.
     * @return
     *      Nothing.
     * **/
    private void writeToArchive(Dataset<Row> dfToWrite) {
        try {
            // Archiving runs only when it is enabled and the job is neither SCD2 nor CDC; in every
            // other case the method returns without writing anything.
            if(targetOptions.isArchiveEnabled() && !targetOptions.isSCD2Table() && ! targetOptions.isCDCJob()) {

                DataWrapper wrapper = new SparkDataWrapper(dfToWrite);

                String schemaName = targetOptions.getTargetSchemaName();
                String storageFormat = targetOptions.getStorageFormat();
                String tableName = targetOptions.getArchiveTableName();
                String targetLocation = targetOptions.getArchivePath();
                // The guard above excludes CDC jobs, so this is always false here.
                boolean isCDCJob = targetOptions.isCDCJob();
                // Passing isArchive true puts ziw_target_timestamp first, ahead of any configured
                // keys; a partitioned table keyed on region gets ziw_target_timestamp, region.
                List<String> partitionColumns = DataWriteUtil.getPartitionColumns(targetOptions.getPartitionKeys(),
                        targetOptions.isPartitionedTable(), true);

                // Mirrors writeToTarget: overwrite the archive segment table at the chunk archive
                // location, then append that segment to the archive table.
                if(targetOptions.isChunkLoadJob()){

                    String segmentTableName = targetOptions.getChunkArchiveTableName();
                    String segmentLocation = targetOptions.getChunkArchiveLocation();
                    SparkTable table = getTargetDetails(dfToWrite.schema(), schemaName, storageFormat, segmentTableName,
                            segmentLocation, partitionColumns, isCDCJob, targetOptions.isCreateHiveCompatibleTable());

                    callWriter(runTimeContext, wrapper, table, SaveMode.Overwrite);
                    appendSegmentToTarget(dfToWrite.schema(), schemaName, tableName, storageFormat,
                            targetLocation, segmentTableName, segmentLocation, partitionColumns,
                            targetOptions.isCreateHiveCompatibleTable());
                } else {
                    SparkTable table = getTargetDetails(dfToWrite.schema(), schemaName, storageFormat, tableName,
                            targetLocation, partitionColumns, isCDCJob, targetOptions.isCreateHiveCompatibleTable());

                    callWriter(runTimeContext, wrapper, table, SaveMode.Overwrite);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while writing archive data to disk",e);
        }
    }
    /**
     * Method to call the table writer
     * @param runTimeContext
     * @param dataWrapper
     * @param target
     * @param saveMode
     * @return
     *      Nothing.
     * **/
    protected abstract void callWriter(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target,
                                       SaveMode saveMode);

    /**
     * Method to stream the data to Target Table
     * @param dfToWrite - Output of transformations.
     * @param checkPointLocation
     * @param streamingMode
     * @param streamingFrequencyNumber
     * @param streamingFrequencyType
     * @return
     *      StreamingQuery.
     * **/
    protected StreamingQuery writeStreams(Dataset<Row> dfToWrite, String checkPointLocation,
                                    StreamingMode streamingMode, Long streamingFrequencyNumber,
                                    StreamingFrequencyType streamingFrequencyType) {
        try {
            // Labels the Spark jobs started from this thread with the target table name, so they
            // can be picked out in the Spark UI.
            runTimeContext
                    .engine()
                    .iwSparkSessionInstance()
                    .sparkSession()
                    .sparkContext()
                    .setJobDescription("Writing data to target table" + targetOptions.getTargetTableName());

            DataStreamWriter<Row> writer;
            writer = dfToWrite.writeStream();

            // ONCE processes the available data in one batch. CONTINUOUS and MICRO_BATCH both need
            // the frequency number and its unit. Any other mode keeps Spark's default trigger. For
            // example, MICRO_BATCH with 5 and MINS starts a micro-batch every five minutes.
            switch (streamingMode) {
                case ONCE:
                    writer.trigger(Trigger.Once());
                    break;
                case CONTINUOUS:
                    writer.trigger(Trigger.Continuous(streamingFrequencyNumber, getTimeUnit(streamingFrequencyType)));
                    break;

                case MICRO_BATCH:
                    writer.trigger(Trigger.ProcessingTime(streamingFrequencyNumber, getTimeUnit(streamingFrequencyType)));
                    break;
                default:
                    break;
            }
            // The base writeToTargetTable returns null, so a subclass has to override it for this
            // method to return a running query.
            return writeToTargetTable(writer, dfToWrite.schema(), checkPointLocation);
        } catch (Exception e) {
            throw new IWException(e);
        }
    }

    /**
     * Method to get Time Unit
     * @param streamingFrequencyType
     * @return
     *      TimeUnit (i.e., Seconds(or) Hours (or) Minutes)
     * **/
    private TimeUnit getTimeUnit(StreamingFrequencyType streamingFrequencyType) {
        // Only SECS, MINS and HOURS map to a unit; any other value throws IWException, which
        // writeStreams catches and wraps in a new IWException.
        switch (streamingFrequencyType) {
            case SECS:
                return TimeUnit.SECONDS;
            case MINS:
                return TimeUnit.MINUTES;
            case HOURS:
                return TimeUnit.HOURS;
            default:
                throw new IWException("Unsupported streaming frequency type");
        }
    }

    /**
     * Method to get target
     * @param dfSchema
     * @param schemaName
     * @param storageFormat
     * @param tableName
     * @param targetLocation
     * @param partitionColumns
     * @param isCDCJob
     * @param isHiveCompatibleTable
     * @return
     *      SparkTable.
     * **/
    protected SparkTable getTargetDetails(StructType dfSchema, String schemaName, String storageFormat, String tableName,
                                                 String targetLocation, List<String> partitionColumns, boolean isCDCJob,
                                                 boolean isHiveCompatibleTable) {
        // Builds the table description shared by the batch, segment, streaming and create-table
        // paths: a schema holding schemaName, the table name and the ingestion properties.
        SparkTable table = new SparkTable();
        Schema schema = new Schema(schemaName);

        IngestionSparkTableProperties fileTargetDetails = getIngestionSparkTableProperties(dfSchema,
                storageFormat, targetLocation, partitionColumns, isCDCJob);
        fileTargetDetails.setHiveCompatibleTable(isHiveCompatibleTable);
        table.setSchema(schema);
        table.setName(tableName);
        table.setTableProperties(fileTargetDetails);
        try {

            // add_if_not_exists is read per source from entity-level config and defaults to true.
            boolean addIfNotExists = ConfigServiceFactory.getConfigService()
                    .getBoolean("add_if_not_exists", true, ConfigType.ENTITY, "source", targetOptions.getSourceId());

            LOG.info("Setting add_if_not_exists: " + addIfNotExists);

            fileTargetDetails.setAddIfNotExists(addIfNotExists );
        } catch (Exception e) {
            // A config failure is only logged; the table is still returned, and add_if_not_exists
            // keeps whatever value the properties object holds by default.
            LOG.error("Cannot get config for add_if_not_exists");
        }

        return table;
    }
    /**
     * Method to return Target details
     * @param dfSchema
     * @param storageFormat
     * @param targetLocation
     * @param partitionColumns
     * @param isCDCJob
     * @return
     *      IngestionSparkTableProperties.
     * **/
    protected IngestionSparkTableProperties getIngestionSparkTableProperties(
            StructType dfSchema,String storageFormat, String targetLocation,
            List<String> partitionColumns, boolean isCDCJob) {
        // Only sets format, partition columns, location, CDC flag and dataframe schema;
        // getTargetDetails sets the Hive-compatibility and add_if_not_exists flags afterwards.
        IngestionSparkTableProperties fileTargetDetails = new IngestionSparkTableProperties();
        fileTargetDetails.setFileFormat(storageFormat);
        fileTargetDetails.setPartitionByColumns(partitionColumns);
        fileTargetDetails.setLocation(targetLocation);
        fileTargetDetails.setCDCJob(isCDCJob);
        fileTargetDetails.setDataframeSchema(dfSchema);
        return fileTargetDetails;
    }

    /**
     * Method to append segment to target
     * @param dfSchema
     * @param schemaName
     * @param targetTableName
     * @param storageFormat
     * @param targetLocation
     * @param segmentTableName
     * @param segmentLocation
     * @param partitionColumns
     * @param isHiveCompatibleTable
     * @return
     *      Nothing.
     * **/
    protected void appendSegmentToTarget(StructType dfSchema, String schemaName, String targetTableName,
                                       String storageFormat, String targetLocation, String segmentTableName,
                                       String segmentLocation, List<String> partitionColumns, boolean isHiveCompatibleTable) {
        try{
            // The target description is built with isCDCJob false whatever the job's own flag is,
            // then marked as a segment load that points at the segment table and location.
            SparkTable table = getTargetDetails(dfSchema,
                    schemaName, storageFormat, targetTableName,
                    targetLocation, partitionColumns, false, isHiveCompatibleTable);

            // This cast relies on getTargetDetails having attached an
            // IngestionSparkTableProperties.
            IngestionSparkTableProperties tableTargetDetails = ((IngestionSparkTableProperties) table.getTableProperties());
            tableTargetDetails.setSegmentLoadJob(true);
            tableTargetDetails.setSegmentLocation(segmentLocation);
            tableTargetDetails.setSegmentTableName(segmentTableName);
            tableTargetDetails.setDataframeSchema(dfSchema);
            table.setTableProperties(tableTargetDetails);
            // The subclass decides how the segment is added. Any failure is rethrown as
            // RuntimeException with the same message writeToTarget uses.
            addSegmentToTarget(table);
        } catch (Exception e) {
            throw new RuntimeException("Error while writing data to disk",e);
        }
    }

    /**
     * Method to add the segment described by the table properties to the target table
     * @param table
     * @return
     *      Nothing.
     * **/
    protected abstract void addSegmentToTarget(SparkTable table);
    /**
     * The default streaming hook starts nothing and returns null; writeStreams returns this value
     * unchanged, so any subclass that streams must override it.
     */
    protected StreamingQuery writeToTargetTable(DataStreamWriter<Row> writer, StructType dfschema, String checkpointLocation){
        return null;
    };
    /**
     * Subclasses implement this to create the target table from a dataframe schema; no method in
     * this class calls it.
     */
    protected abstract void createTable(String schemaName, String tableName, String storageFormat, String targetLocation,
                                        StructType dfschema, List<String> partitionColumns, boolean isHiveCompatibleTable);
    /**
     * No-op hook for storage-format-specific statements; no method in this class calls it.
     */
    protected void runStorageFormatSpecificQueries(String schemaName, String tableName){
    }

}
