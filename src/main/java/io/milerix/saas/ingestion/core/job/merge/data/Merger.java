/*
 * Merges each pending CDC table recorded for one table into its full-load target table with Spark,
 * one CDC table at a time. The constructor fills static fields (session, options, context) that
 * every static helper reads, then validates the merge options. runJob loads the pending CDC
 * records and, for each one, runs preMerge (job summary plus schema sync), loads the CDC rows into
 * cdcDataSet, and runs sparkMerge, which writes through a Delta or table writer by update strategy
 * with optional archiving. postMerge then removes the pending record, the CDC external table and
 * its files. A false status from any step stops work on every later CDC table.
 */
package io.milerix.saas.ingestion.core.job.merge.data;

import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.Writer;
import io.milerix.data.connector.target.writer.impl.DeltaTargetWriter;
import io.milerix.data.connector.target.writer.impl.TableTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.merge.pojo.MergeOptions;
import io.milerix.saas.ingestion.core.job.merge.utils.MergeUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.datawriter.DataWriteUtil;
import io.milerix.saas.ingestion.core.job.utils.datawriter.IngestionDeltaTargetWriter;
import io.milerix.saas.ingestion.core.job.utils.datawriter.IngestionSparkTableProperties;
import io.milerix.saas.ingestion.core.job.utils.datawriter.IngestionTableWriter;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.PendingCDCDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.PendingCDC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * The type Merger.
 */
public class Merger {
    public static final Logger LOG = Logger.getLogger(Merger.class);
    /**
     * The Merge configuration.
     */
    protected static MergeOptions mergeOptions;
    /**
     * The Table options.
     */
    protected static TableOptions tableOptions;
    /**
     * The Spark.
     */
    protected static SparkSession spark;
    /**
     * The Sql context.
     */
    protected static SQLContext sqlContext;
    /**
     * The Run time context.
     */
    protected static RunTimeContext runTimeContext;
    /**
     * The Last merged watermark.
     */
    protected static String lastMergedWatermark;

    /**
     * The Merge query.
     */
    protected static String mergeQuery;
    /**
     * The Cdc data set.
     */
    protected static Dataset cdcDataSet;


    /**
     * Instantiates a new Merger.
     *
     * @param tableOptions the table options
     * @param runTimeContext    the run time context
     */
    public Merger(TableOptions tableOptions, RunTimeContext runTimeContext) {

        LOG.info("Initializing  params");
        // These fields are static, so assigning them through this replaces the values seen by
        // every Merger instance and every static helper; the most recently constructed Merger's
        // settings are the ones used.
        this.runTimeContext = runTimeContext;
        this.spark = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        this.sqlContext = this.spark.sqlContext();
        this.tableOptions = tableOptions;

        // Must be set before validateParams, which reads only mergeOptions.
        this.mergeOptions = this.tableOptions.getMergeOptions();

        // Throws RuntimeException on incomplete or unsupported options, so a Merger is never
        // returned with such options.
        validateParams();
    }


    /**
     * For a CDC table named orders_cdc this yields "Merging table orders_cdc", which runJob sets
     * as the Spark job description.
     */
    private static String getJobDescription(String tableName) {
        StringBuilder jobDescription = new StringBuilder();
        jobDescription.append("Merging table").append(" ").append(tableName);
        return jobDescription.toString();
    }



    /**
     * Makes the full-load target and the CDC data share one column set before merging, returning
     * false instead of throwing on any failure.
     */
    private static boolean syncSchema(String cdcTable, String cdcTablePath) {


        //for delta sync with buffer and load schema
        String storageFormat = tableOptions.getMergeOptions().getStorageFormat();
        try {
            // Case-insensitive here; a null storage format throws a NullPointerException inside
            // the try and so also ends with false.
            if (storageFormat.equalsIgnoreCase("delta")) {
                LOG.info("Syncing Schema");

                //write empty file
                String query = "SELECT * FROM " + mergeOptions.getDatabase() + "." + cdcTable + " limit 0";
                writeEmptyFile(query, mergeOptions.getFullLoadTablePath(), storageFormat);

                // The reverse direction: the full-load schema is merged into the CDC path, so
                // after both writes each side carries the other's columns.
                query = "SELECT * FROM " + mergeOptions.getDatabase() + "." + mergeOptions.getFullLoadTable() + " limit 0";
                writeEmptyFile(query, cdcTablePath, storageFormat);
                LOG.info("Synced Schema");

            } else {
                // Non-Delta formats cannot evolve the schema by appending, so the target table is
                // redefined instead when the CDC table brings new columns.
                StructType fullLoadSchema = spark.sql("select * from `" + mergeOptions.getDatabase() + "`.`" + mergeOptions.getFullLoadTable() + "` limit 0").schema();

                StructType mergedSchema = mergeWithCurrentSchema(fullLoadSchema, mergeOptions.getDatabase(), cdcTable);
                // Example: a full-load schema (id, name) and a CDC schema (id, name, email) merge
                // to (id, name, email), which differs, so the table is dropped and recreated with
                // email; identical schemas skip the rebuild.
                if (!fullLoadSchema.equals(mergedSchema)) {
                    LOG.info("Dropping and recreating the target table with merged schema");
                    List<String> partitionColumns = DataWriteUtil.getPartitionColumns(tableOptions.getMergeOptions().getPartitionKeys(), tableOptions.getMergeOptions().isPartitionedTable(), false);
                    String dropTableQuery = "drop table if exists `" + mergeOptions.getDatabase() + "`.`" + mergeOptions.getFullLoadTable() + "`";
                    String createTableStatement = CrawlUtil.createTableStatement(mergeOptions.getDatabase(), mergeOptions.getFullLoadTable(), partitionColumns, tableOptions.getMergeOptions().getStorageFormat(), mergeOptions.getFullLoadTablePath(), mergedSchema, tableOptions.getMergeOptions().isCreateHiveCompatibleTable());
                    // The drop must precede the create because the create statement reuses the
                    // same database, name and location; partitions are then recovered for the new
                    // definition.
                    sqlContext.sql(dropTableQuery);
                    sqlContext.sql(createTableStatement);
                    CrawlUtil.recoverPartitions(spark, mergeOptions.getDatabase(), mergeOptions.getFullLoadTable(), partitionColumns, tableOptions.getMergeOptions().isCreateHiveCompatibleTable());
                }
            }

        } catch (Exception e) {
            // Any failure is logged and reported as false, which makes runJob skip this merge and
            // all later CDC tables.
            e.printStackTrace();
            LOG.error("Error while syncing schema " + e);
            return false;
        }
        return true;
    }

    /**
     * When the CDC table is absent from the catalog the full-load schema comes back unchanged, so
     * syncSchema rebuilds nothing.
     */
    private static StructType mergeWithCurrentSchema(StructType fullLoadSchema, String schemaName, String cdcTableName) {
        if (spark.catalog().tableExists(schemaName, cdcTableName)) {
            StructType cdcSchema = sqlContext.sql("select * from `" + schemaName + "`.`" + cdcTableName + "` limit 0").schema();
            // StructType.merge keeps the full-load fields first and appends fields found only in
            // the CDC schema; same-named fields with incompatible types throw, which syncSchema
            // catches.
            return fullLoadSchema.merge(cdcSchema);
        }
        return fullLoadSchema;
    }

    /**
     * Appends the query result (empty in every call here) with mergeSchema enabled, partitioned by
     * the merge partition columns when any exist, so only the table schema at path changes.
     */
    private static void writeEmptyFile(String query, String path, String storageFormat) {
        Dataset cdcTableDataset = sqlContext.sql(query);
        DataFrameWriter<Row> writer = cdcTableDataset.write();
        List<String> partitionColumns = DataWriteUtil.getPartitionColumns(tableOptions.getMergeOptions().getPartitionKeys(), tableOptions.getMergeOptions().isPartitionedTable(), false);
        if (!partitionColumns.isEmpty()) {
            writer.partitionBy(partitionColumns.toArray(new String[partitionColumns.size()]));
        }
        writer.format(storageFormat).option("mergeSchema", "true").mode("append").save(path);

    }


    private static boolean deleteCDCData(java.util.Date timestamp) throws IOException {
        LOG.info("Deleting Data");
        // Uses the same MergeUtil.getCDCPath call as runJob, so it targets the directory that was
        // just merged.
        String cdcPath = MergeUtil.getCDCPath(mergeOptions.getCdcTablePath(), timestamp);
        try {
            Path path = new Path(cdcPath);
            // The file system is resolved from the Spark Hadoop configuration combined with the
            // data lake configuration, so the path's scheme is handled with the data lake's
            // settings.
            FileSystem fileSystem = path.getFileSystem(CoreHelper.getHadoopConf(spark.sparkContext().hadoopConfiguration(), runTimeContext.dataLake().fsConfiguration()));
            // Recursive delete of the whole CDC directory; a false result is returned as is and
            // stops runJob from merging later CDC tables.
            boolean status = fileSystem.delete(path, true);
            LOG.info("Deleted Data? " + status);
            return status;
        } catch (Exception E) {
            //trying with iwfs
            LOG.error("Error while deleting cdc data after merge trying with iwfs");
            // On any exception the delete is retried through the data lake's own file system, and
            // success is reported without checking its result.
            IWFS fs = runTimeContext.dataLake().fs();
            fs.delete(cdcPath);
            return true;
        }

    }

    private static boolean deleteCDCExternalTable(String cdcTable) {
        LOG.info("Deleting External Table");
        // Returns true whenever the query runs; a failing query throws and propagates out of
        // postMerge and runJob.
        String deleteQuery = MergeUtil.getDeleteCDCQuery(mergeOptions.getDatabase(), cdcTable);
        sqlContext.sql(deleteQuery);
        LOG.info("Deleted External Table");

        return true;
    }

    private static boolean deletePendingCDC(PendingCDC pendingCDC) {
        LOG.info(("pending cdc id " + pendingCDC.getId()));
        // Removes the pending CDC record by id; always reports true, and any exception propagates.
        PendingCDCDAOImpl pendingCDCDAO = new PendingCDCDAOImpl();
        pendingCDCDAO.deletePendingCDC(pendingCDC.getId());
        return true;
    }


    /**
     * Reads the static cdcDataSet, which runJob must assign before calling, and builds the target
     * table description handed to the writer.
     */
    private static void sparkMerge(String cdcTablePath) {
        LOG.info("Merging data");
        String storageFormat = mergeOptions.getStorageFormat();
        Schema schema = new Schema(mergeOptions.getTargetSchemaName());
        DataWrapper wrapper = new SparkDataWrapper(cdcDataSet);

        SparkTable table = new SparkTable();
        SparkTableProperties fileTargetDetails = new SparkTableProperties();

        // Merge keys act as natural keys that match CDC rows to target rows; dedup is applied only
        // when dedup on the CDC table is enabled.
        fileTargetDetails.setNaturalKeys(mergeOptions.getMergeKeys());
        fileTargetDetails.setDedupColumns(mergeOptions.getDeDupColumns());
        fileTargetDetails.setPerformDedup(mergeOptions.isRunDeDupeOnCDCTable());
        // Fixed column names the writer uses for the active flag and effective start and end times
        // of tracked row versions.
        fileTargetDetails.setActiveFlagColumnName("ziw_is_active");
        fileTargetDetails.setEffectiveStartTimeColumnName("ziw_effective_timestamp");
        fileTargetDetails.setEffectiveEndTimeColumnName("ziw_end_timestamp");
        fileTargetDetails.setFileFormat(storageFormat);

        List<String> partitionColumns = DataWriteUtil.getPartitionColumns(mergeOptions.getPartitionKeys(), mergeOptions.isPartitionedTable(), false);
        fileTargetDetails.setPartitionByColumns(partitionColumns);
        fileTargetDetails.setLocation(mergeOptions.getFullLoadTablePath());
        // The Delta table location is set only for a non-empty CDC path; a null or empty path
        // leaves it unset.
        if(StringUtils.isNotEmpty(cdcTablePath)) {
            fileTargetDetails.setDeltaTableLocation(cdcTablePath);
        }
        fileTargetDetails.setFileFormat(storageFormat);
        fileTargetDetails.setHandleDeletes(mergeOptions.isHandleDeletes());
        fileTargetDetails.setDeleteColumn(mergeOptions.getDeleteColumn());
        Map<String, String> additionalOptions = getAdditionalMergeConfs();
        fileTargetDetails.setAdditionalConf(additionalOptions);

        // Only "scd1" (any case) turns SCD2 off; every other value gives an SCD2 merge, and
        // validateParams admits only scd1 or scd2.
        if(mergeOptions.getScdType().equalsIgnoreCase("scd1")) {
            fileTargetDetails.setIsSCD2Merge(false);
        }
        else {
            fileTargetDetails.setIsSCD2Merge(true);
        }

        // Target columns are taken from the CDC data's schema, carrying only names, in schema
        // order.
        StructType tableSchema = cdcDataSet.schema();
        StructField[] structFields = tableSchema.fields();
        List<Column> columns = getColumns(structFields);

        table.setColumns(columns);
        table.setSchema(schema);
        table.setName(mergeOptions.getFullLoadTable());
        table.setTableProperties(fileTargetDetails);


        LOG.info("storage format : " + storageFormat);
        // A null or empty storage format fails here with IWException, only after the table
        // description has been built.
        if (StringUtils.isNotEmpty(storageFormat)) {
            Writer writer;
            // Exact-case comparison: only "delta" selects DeltaTargetWriter; any other format uses
            // TableTargetWriter.
            if (storageFormat.equals("delta")) {
                writer = new DeltaTargetWriter();
            } else {
                writer = new TableTargetWriter();
            }

            // A null strategy throws NullPointerException from the switch; the default case is
            // reached only by constants not listed here.
            switch (mergeOptions.getTableUpdateStrategy()) {
                // For OVERWRITE and MERGE the target is written before archiving, so an archive
                // failure leaves the target already updated.
                case OVERWRITE:
                    writer.overwrite(runTimeContext, wrapper,table);
                    LOG.info("Overwritten data");
                    // Append to Archive
                    appendDeltaToArchive(cdcTablePath, tableSchema);
                    break;
                case MERGE:
                    writer.merge(runTimeContext, wrapper, table);
                    LOG.info("Merged data");

                    // Append to Archive
                    appendDeltaToArchive(cdcTablePath, tableSchema);
                    break;
                case APPEND:
                    // Append to Archive before appending to the target
                    appendDeltaToArchive(cdcTablePath, tableSchema);
                    writer.appendMerge(runTimeContext, wrapper, table);
                    LOG.info("Appended data");
                    break;

                default:
                    throw new RuntimeException("Unknown update strategy");
            }
        }
        else {
            throw new IWException("Storage Format Is Not Provided");
        }
    }

    private static void appendDeltaToArchive(String cdcTablePath, StructType tableSchema) {
        // Does nothing when archiving is disabled; a null CDC table name is passed so the overload
        // archives the in-memory CDC dataset.
        if (mergeOptions.isArchiveEnabled()) {
            ProgressUtil.addToJobSummary(tableOptions.getJobId(),"Appending delta to archive table");
            appendDeltaToArchive(mergeOptions, mergeOptions.getDatabase(), null, cdcDataSet, cdcTablePath, tableSchema);
        }
    }

    /**
     * Appends the given data to the archive table at the archive path, always in append mode,
     * using the ingestion-specific writers.
     */
    private static void appendDeltaToArchive(MergeOptions mergeOptions, String database, String cdcTable, Dataset dataset, String cdcTablePath, StructType tableSchema) {
        Schema schema = new Schema(mergeOptions.getTargetSchemaName());
        String storageFormat = mergeOptions.getStorageFormat();
        DataWrapper wrapper;
        // Reads the named table only when both a CDC table name and a target schema name are
        // present; otherwise the dataset is wrapped, which holds for every call shown.
        if(StringUtils.isNotEmpty(cdcTable) && StringUtils.isNotEmpty(schema.getName())) {
            wrapper = new SparkDataWrapper(schema.getName(),cdcTable);
        }
        else {
            wrapper = new SparkDataWrapper(dataset);
        }

        SparkTable table = new SparkTable();
        IngestionSparkTableProperties fileTargetDetails = new IngestionSparkTableProperties();

        // Passes true as the third argument, unlike the target-table calls, which pass false, so
        // the archive may get a different partition column list.
        List<String> partitionColumns = DataWriteUtil.getPartitionColumns(mergeOptions.getPartitionKeys(), mergeOptions.isPartitionedTable(), true);
        fileTargetDetails.setPartitionByColumns(partitionColumns);
        fileTargetDetails.setLocation(mergeOptions.getArchivePath());
        fileTargetDetails.setDeltaTableLocation(cdcTablePath);
        fileTargetDetails.setFileFormat(storageFormat);
        // The CDC schema is handed over explicitly, since the archive description carries no
        // column list.
        fileTargetDetails.setDataframeSchema(tableSchema);

        table.setSchema(schema);
        table.setName(mergeOptions.getArchiveTableName());
        table.setTableProperties(fileTargetDetails);


        LOG.info("storage format : " + storageFormat);
        if (StringUtils.isNotEmpty(storageFormat)) {
            Writer writer;
            if (storageFormat.equals("delta")) {
                // The archive uses the Ingestion writer subclasses, while the target merge uses
                // DeltaTargetWriter or TableTargetWriter directly.
                writer = new IngestionDeltaTargetWriter();
            } else {
                writer = new IngestionTableWriter();
            }
            writer.append(runTimeContext, wrapper,table);
        }
        else {
            throw new IWException("Storage Format Is Not Provided");
        }
    }

    private static Map<String,String> getAdditionalMergeConfs() {
        // Holds a single entry; a null dedupe function is stored as a null value, since HashMap
        // allows it.
        Map<String,String> additionalConf = new HashMap<>();
        additionalConf.put("dedupe_function", mergeOptions.getMergeDedupeFunction());
        return additionalConf;
    }

    /**
     * Copies only field names, in schema order; types and nullability are not transferred.
     */
    private static List<Column> getColumns(StructField[] structFields) {
        List<Column> columns = new ArrayList<>();
        for (StructField structField : structFields) {
            Column column = new Column();
            column.setName(structField.name());
            columns.add(column);
        }
        return columns;
    }



    /**
     * Requires a database, full-load table, non-empty merge keys, SCD type, platform type and CDC
     * table path, then restricts the values. Example: scdType "SCD2" with platformType "Spark"
     * passes, but "scd3" throws "SCD Type Not defined".
     */
    private static void validateParams() {
        if (StringUtils.isEmpty(mergeOptions.getDatabase()) || StringUtils.isEmpty(mergeOptions.getFullLoadTable()) || mergeOptions.getMergeKeys() == null || mergeOptions.getMergeKeys().isEmpty() || StringUtils.isEmpty(mergeOptions.getScdType())
                || mergeOptions.getPlatformType() == null || mergeOptions.getPlatformType().isEmpty() || StringUtils.isEmpty(mergeOptions.getCdcTablePath())) {
            throw new RuntimeException("Mandatory fields Missing");
        }
        if (!mergeOptions.getScdType().equalsIgnoreCase("scd1") && !mergeOptions.getScdType().equalsIgnoreCase("scd2")) {
            throw new RuntimeException("SCD Type Not defined");
        }
        if (!mergeOptions.getPlatformType().equalsIgnoreCase("databricks") && !mergeOptions.getPlatformType().equalsIgnoreCase("spark")) {
            throw new RuntimeException("Platform Type Not defined");
        }
    }

    /**
     * Run job boolean.
     *
     * @return the boolean
     * @throws Exception the exception
     */
    public boolean runJob() throws Exception {
        // One status is shared by all iterations; once a step returns false, later CDC tables only
        // register and remove their listener, and runJob returns false.
        boolean status = true;
        PendingCDCDAOImpl pendingCDCDAO = new PendingCDCDAOImpl();
        // Pending CDC records for this table id; an empty list does nothing and returns true.
        List<PendingCDC> pendingCDCs = pendingCDCDAO.getPendingCDCs(tableOptions.getTableId());
        for (PendingCDC pendingCDC : pendingCDCs) {
            String cdcTable = pendingCDC.getTableName();
            java.util.Date cdcTableTimestamp = pendingCDC.getTableTimestamp();
            // Each CDC table's path is derived from the base CDC path and its timestamp, the same
            // way deleteCDCData derives it.
            String cdcTablePath = MergeUtil.getCDCPath(mergeOptions.getCdcTablePath(), cdcTableTimestamp);
            spark.sparkContext().setJobDescription(getJobDescription(cdcTable));
            MergeListener listener = new MergeListener(tableOptions, cdcTable);
            // The listener is registered per CDC table and removed in finally, so it is detached
            // even when a step throws.
            MergeUtil.configureMergeListener(listener, spark);
            try {
                // Unlike the schema queries, the database and table names here are not
                // backtick-quoted.
                mergeQuery = "SELECT * FROM " + mergeOptions.getDatabase() + "." + cdcTable;
                if (status) {
                    status = preMerge(cdcTable, cdcTablePath);
                }
                if (status) {

                    // Must be assigned before runMerge because sparkMerge reads the static field,
                    // and after preMerge so the query sees the table after the schema sync.
                    cdcDataSet = sqlContext.sql(mergeQuery);
                    status = runMerge(cdcTable, cdcTablePath);
                }
                if (status) {
                    status = postMerge(pendingCDC);
                }
            } finally {
                MergeUtil.removeMergeListener(listener, spark);
            }
        }

        return status;
    }


    /**
     * Run merge boolean.
     *
     * @param cdcTable                                    the cdc table
     * @param cdcTablePath                                the cdc table path
     * @return the boolean
     * @throws Exception the exception
     */
    protected static boolean runMerge(String cdcTable, String cdcTablePath) throws Exception {
         // Always returns true; a failed merge throws instead, which skips postMerge and
         // propagates out of runJob once the listener is removed.
         sparkMerge(cdcTablePath);
        return true;
    }


    private static boolean preMerge(String cdcTable, String cdcTablePath) {
        // Records the start in the job summary before syncing the schema; the sync result decides
        // whether the merge runs.
        ProgressUtil.addToJobSummary(tableOptions.getJobId(),"Started merging of table " + cdcTable + " to " + tableOptions.getMergeOptions().getFullLoadTable());
        return syncSchema(cdcTable, cdcTablePath);
    }

    private static boolean postMerge(PendingCDC pendingCDC) throws Exception {
        String cdcTable = pendingCDC.getTableName();
        java.util.Date tableTimestamp = pendingCDC.getTableTimestamp();
        // Order is pending record, then external table, then files; if file deletion reports
        // false, the record and table are already gone, and no success summary is written.
        boolean status = deletePendingCDC(pendingCDC);
        if (status) {
            status = deleteCDCExternalTable(cdcTable);
        }
        if (status) {
            status = deleteCDCData(tableTimestamp);
        }
        if (status) {
            ProgressUtil.addToJobSummary(tableOptions.getJobId(),"Successfully merged  " + cdcTable +" into " + tableOptions.getMergeOptions().getFullLoadTable());
        }
        return status;
    }
}
