/*
 * Writes Spark data into a target table's storage location and keeps the catalog table over that
 * location in step with the files. Batch writes save files and then call createTable. Streaming
 * writes start an append-mode query with a checkpoint. Segment appends move a staged segment's
 * files into the target directory, then either create the table or refresh its partitions and
 * statistics, and finally drop the segment table. All settings come from the target's table
 * properties, cast to IngestionSparkTableProperties, and every statement routed through
 * executeSparkStatement is logged before it runs.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import com.google.common.base.Throwables;

import io.milerix.data.DataWrapper;
import io.milerix.data.connector.target.writer.MergeHandler;
import io.milerix.data.connector.target.writer.impl.TableTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.saas.ingestion.core.job.merge.data.IngestionMergeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.streaming.OutputMode;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class IngestionTableWriter extends TableTargetWriter {

    public static final Logger LOG = Logger.getLogger(IngestionTableWriter.class);

    /**
     * Saves the data with the given mode, using the table's file format and location, and then
     * registers or refreshes the catalog table over those files. With Append and an unchanged
     * schema the existing table is kept; otherwise it is dropped and recreated over the same
     * location.
     */
    @Override
    public void write(SparkSession sparkSession, DataFrameWriter writer, SaveMode saveMode, SparkTable target) {
        IngestionSparkTableProperties tableTargetDetails = (IngestionSparkTableProperties) target.getTableProperties();
        writer.mode(saveMode)
                .format(tableTargetDetails.getFileFormat())
                .save(tableTargetDetails.getLocation());
        createTable(sparkSession, target, saveMode);
    }

    /**
     * Logs each statement before delegating, so the DDL and ANALYZE statements this class issues
     * through here all show up in the log.
     */
    @Override
    protected void executeSparkStatement(SparkSession sparkSession, String statement) {
        LOG.info("Running sql "+statement);
        super.executeSparkStatement(sparkSession, statement);
    }


    /**
     * Passes this writer itself to the merge handler, together with the run context, data and
     * target table.
     */
    @Override
    public MergeHandler getMergeHandler(RunTimeContext runTimeContext, DataWrapper dataWrapper,BaseTable targetTable) {
        return new IngestionMergeHandler(runTimeContext,dataWrapper,targetTable,this);
    }

    /**
     * Starts an append-only streaming query that writes the target's file format to its location.
     * The checkpoint location from the table properties lets a restarted query resume where it
     * stopped. The partition list must be non-null; when it is empty, no partitionBy is applied.
     */
    @Override
    public StreamingQuery writeStreamingData(RunTimeContext runTimeContext, DataStreamWriter<Row> writer,
                                             BaseTable target) {
        SparkSession sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        SparkTable sparkTable = (SparkTable) target;
        IngestionSparkTableProperties tableTargetDetails =
                (IngestionSparkTableProperties) sparkTable.getTableProperties();

        String storageFormat = tableTargetDetails.getFileFormat();
        String checkPointLocation = tableTargetDetails.getCheckPointLocation();
        String targetLocation = tableTargetDetails.getLocation();
        List<String> partitionColumns = tableTargetDetails.getPartitionByColumns();

        if(!partitionColumns.isEmpty()) {
            writer.partitionBy(partitionColumns.toArray(new String[partitionColumns.size()]));
        }

        return writer.outputMode(OutputMode.Append())
                .format(storageFormat)
                .option("checkpointLocation", checkPointLocation)
                .start(targetLocation);
    }

    /**
     * Publishes a staged segment in an order that matters. Files are moved into the target
     * directory first. Then the table is created if the directory or table is missing; otherwise
     * its partitions are re-discovered and statistics refreshed so the catalog sees the new files.
     * Only after that is the segment table dropped. Any failure is logged and rethrown unchecked,
     * so the segment table is still present when an earlier step fails.
     */
    @Override
    public void appendSegmentToTable(RunTimeContext runTimeContext, BaseTable targetDetails) {
        SparkSession sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();

        SparkTable target = (SparkTable) targetDetails;
        IngestionSparkTableProperties tableTargetDetails =
                (IngestionSparkTableProperties) target.getTableProperties();
        String targetSchema = target.getSchema().getName();
        String targetTableName = target.getTableName();

        String segmentTableName = tableTargetDetails.getSegmentTableName();

        String segmentLocation = tableTargetDetails.getSegmentLocation();
        String targetLocation = tableTargetDetails.getLocation();

        List<String> partitionByColumns = tableTargetDetails.getPartitionByColumns();
        boolean hiveCompatibleTable = tableTargetDetails.isHiveCompatibleTable();

        try {
            // Builds the Hadoop configuration that is used to resolve the target file system.
            Configuration conf = getConfWithStorageKeys(sparkSession, runTimeContext.dataLake().fsConfiguration());
            Path src = new Path(segmentLocation);
            Path dst = new Path(targetLocation);
            try { FileSystem fs = dst.getFileSystem(conf);
                // move=true renames files instead of copying them, and each moved file's name gets
                // the segment table name as a prefix.
                recursiveDirMerge(src, dst, fs, segmentTableName, true);
            } catch (Exception e) {
                throw new RuntimeException("Error while recursively merging location "+src+" to "+dst, e);
            }
            try { FileSystem fs = dst.getFileSystem(conf);
                // The target directory can only be missing here when the segment location did not
                // exist, because the merge creates the directory otherwise.
                if(!fs.exists(dst) || !checkIfTableExists(sparkSession, targetSchema, targetTableName)) {
                    createTable(sparkSession, target, SaveMode.Append);
                } else {
                    recoverPartitions(sparkSession, targetSchema, targetTableName, partitionByColumns, hiveCompatibleTable);
                    runComputeStatisticsQuery(sparkSession, targetSchema, targetTableName);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Runs only after the files were moved and the catalog was updated without error.
            dropTableIfExists(sparkSession, targetSchema, segmentTableName);
        } catch (Exception e) {
            LOG.error(e);
            // Throwables.propagate rethrows a RuntimeException as it is and wraps a checked
            // exception in a RuntimeException.
            Throwables.propagate(e);
        }
    }

    /**
     * Mirrors the src directory tree under dst, moving each file (or copying it when move is
     * false) and adding filePrefix to its name. For example, with prefix seg1_,
     * src/dt=2/part-0.parquet ends up as dst/dt=2/seg1_part-0.parquet. A missing src does nothing.
     * A file whose prefixed name already exists in dst is skipped and stays in src.
     */
    private void recursiveDirMerge(Path src, Path dst, FileSystem fs, String filePrefix, boolean move) throws IOException {
        LOG.info("Merging "+src+" and "+dst+" .");
        if (!fs.exists(src)) {
            return;
        }
        if(!fs.exists(dst)) {
            fs.mkdirs(dst);
        }
        FileStatus [] files = fs.listStatus(src);
        for(FileStatus file: files) {
            if(file.isDirectory()) {
                recursiveDirMerge(file.getPath(), new Path(dst+"/"+file.getPath().getName()), fs, filePrefix, move);
            } else {
                // Files whose names start with an underscore, such as Spark's _SUCCESS marker, are
                // left where they are.
                if(!file.getPath().getName().startsWith("_")){
                    Path destinationFile=new Path(dst.toString()+"/"+filePrefix+file.getPath().getName());
                    if(!fs.exists(destinationFile)) {
                        if(move) {
                            //  Move segment to target
                            LOG.info("Moving "+file.getPath().toString()+" and "+destinationFile.toString()+" .");
                            // A failed rename stops the merge partway: files handled earlier are
                            // already in dst and the rest remain in src.
                            if(!fs.rename(file.getPath(), destinationFile)) {
                                throw new RuntimeException("recursive move failed. Source left in inconsistent state. Please restore the source dir "+src);
                            }
                        } else {
                            // Copying leaves the source file in place, because the delete-source
                            // flag is false.
                            if(!FileUtil.copy(fs, file.getPath(), fs, destinationFile, false, fs.getConf())){
                                throw new RuntimeException("recursive copy failed. Source left in inconsistent state. Please restore the source dir "+src);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the catalog table over the target location. If the table already exists and the
     * mode is Append, the existing schema is compared with the incoming one. Equal schemas keep
     * the table. Different schemas are merged, with existing fields first and then fields found
     * only in the incoming schema, and the table is dropped and recreated with the result. Any
     * other mode, or a missing table, always drops and recreates. In every case partitions are
     * then recovered and statistics refreshed, and errors are wrapped in RuntimeException.
     */
    public void createTable(SparkSession sparkSession, SparkTable target, SaveMode saveMode) {
        IngestionSparkTableProperties tableTargetDetails =
                (IngestionSparkTableProperties) target.getTableProperties();
        String schemaName = target.getSchema().getName();
        String tableName = target.getTableName();
        List<String> partitionColumns = tableTargetDetails.getPartitionByColumns();
        String storageFormat = tableTargetDetails.getFileFormat();
        String targetLocation = tableTargetDetails.getLocation();
        StructType dfschema = tableTargetDetails.getDataframeSchema();
        boolean isHiveCompatibleTable = tableTargetDetails.isHiveCompatibleTable();
        boolean addIfNotExists = tableTargetDetails.getAddIfNotExists();

        try {
            // A null or empty table name means no catalog table is created, so files saved by
            // write stay without one.
            if (!StringUtils.isNotEmpty(tableName)) {
                LOG.info("Skipping table creation since table name is not given");
                return;
            }

            if(!sparkSession.catalog().databaseExists(schemaName)){
                createDatabaseIfNotExists(sparkSession, schemaName);
            }

            // Starts as true, so every path except Append on an existing table with an identical
            // schema recreates the table.
            boolean dropAndCreateTable = true;
            boolean tableExists = checkIfTableExists(sparkSession, schemaName, tableName);
            if(tableExists && saveMode.equals(SaveMode.Append)) {
                StructType currentTableSchema = getCurrentTableSchema(sparkSession, schemaName, tableName);
                // Example: existing (id INT) and incoming (id INT, name STRING) are merged to (id
                // INT, name STRING), and the table is recreated with that schema.
                if (!currentTableSchema.equals(dfschema)) {
                    dfschema = currentTableSchema.merge(dfschema);
                    dropAndCreateTable = true;
                } else {
                    dropAndCreateTable = false;
                }
            }
            if(dropAndCreateTable) {
                LOG.info("Dropping and re creating table");
                dropTableIfExists(sparkSession, schemaName, tableName);
                executeCreateTable(sparkSession, schemaName, tableName, partitionColumns, storageFormat,
                        targetLocation, dfschema, isHiveCompatibleTable, addIfNotExists);
            }
            // A partitioned table recreated over existing files has no registered partitions, so
            // they are discovered again here.
            recoverPartitions(sparkSession, schemaName, tableName, partitionColumns, isHiveCompatibleTable);
            runComputeStatisticsQuery(sparkSession, schemaName, tableName );
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);

        }
    }


    /**
     * The always-false predicate returns no rows, so only the table's schema is read.
     */
    private StructType getCurrentTableSchema(SparkSession sparkSession,
                                               String schemaName, String tableName) {
        String targetTableName = schemaName + "." + tableName;
        String sql = "select * from " + targetTableName + " where 1=0";
        return sparkSession.sql(sql).schema();
    }

    /**
     * Qualifies the name with the schema only when a schema is given; an empty schema resolves
     * against the session's current database.
     */
    private void dropTableIfExists(SparkSession sparkSession, String schemaName, String targetTableName){
        try {
            if (StringUtils.isNotEmpty(schemaName)) {
                targetTableName = schemaName + "." + targetTableName;
            }

            String query = "drop table if exists " + targetTableName;
            executeSparkStatement(sparkSession, query);
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);

        }
    }

    /**
     * Chooses Hive-style CREATE EXTERNAL TABLE … STORED AS DDL or Spark's CREATE TABLE … USING
     * DDL; both point at targetLocation.
     */
    private void executeCreateTable(SparkSession sparkSession,
                                           String schemaName, String tableName, List<String> partitionColumns,
                                           String storageFormat, String targetLocation, StructType dfschema, Boolean isHiveCompatibleTable, boolean addIfNotExists){
        try {
            if (StringUtils.isNotEmpty(schemaName)) {
                tableName = schemaName + "." + tableName;
            }

            String query;
            if (isHiveCompatibleTable){
                query= getHiveCompatibleCreateTableStatement(tableName, partitionColumns, storageFormat,
                        targetLocation, dfschema, addIfNotExists);
            } else {
                query= getSparkCreateTable(tableName, partitionColumns, storageFormat,
                        targetLocation, dfschema, addIfNotExists);
            }
            executeSparkStatement(sparkSession, query);
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);

        }

    }

    /**
     * NOSCAN collects only size statistics, without reading the table's rows.
     */
    protected void runComputeStatisticsQuery(SparkSession sparkSession, String schemaName, String tableName) {
        String sql = "ANALYZE TABLE "+schemaName+"."+tableName+" COMPUTE STATISTICS NOSCAN";
        executeSparkStatement(sparkSession, sql);
    }

    /**
     * Builds Spark datasource DDL. Every schema field, partition columns included, goes in the
     * column list, and PARTITIONED BY repeats the partition names. For example, fields id INT and
     * dt STRING, partitions [dt] and format parquet give CREATE TABLE db.t ( `id` INT,`dt` STRING)
     * USING parquet PARTITIONED BY (dt)  LOCATION '/p'.
     */
    private String getSparkCreateTable(String tableName,List<String> partitionColumns,
                                       String storageFormat, String targetLocation, StructType dfschema, boolean addIfNotExists){

        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ");
        if(addIfNotExists) {
            query.append("IF NOT EXISTS ");
        }
        query.append(tableName);
        query.append(" ( ");

        List<String> cols = new ArrayList<>();
        StructField[] fields = dfschema.fields();
        for (StructField fld : fields) {
            cols.add(fld.toDDL());
        }
        query.append(String.join(",", cols))
                .append(")");
        query.append(" USING ").append(storageFormat);
        if (!partitionColumns.isEmpty()) {
            query.append(" PARTITIONED BY ")
                    .append("(")
                    .append(String.join(",", partitionColumns))
                    .append(") ");
        }
        query.append(" LOCATION ").append("'").append(targetLocation).append("'");
        return query.toString();
    }

    /**
     * Hive DDL declares partition columns only in PARTITIONED BY, with their types, so those
     * fields are removed from the column list by matching their DDL strings. A partition name with
     * no matching schema field is left out entirely.
     */
    private String getHiveCompatibleCreateTableStatement(String tableName, List<String> partitionColumns,
                                                         String storageFormat, String targetLocation,
                                                         StructType dfschema, boolean addIfNotExists){
        StringBuilder query = new StringBuilder();
        query.append("CREATE EXTERNAL TABLE ");
        if(addIfNotExists) {
            query.append("IF NOT EXISTS ");
        }
        query.append(tableName);
        query.append(" ( ");
        List<String> cols = new ArrayList<>();
        StructField[] fields = dfschema.fields();

        List<String> partitionColumnsList = getPartitionColumnsList(partitionColumns, fields);

        for (StructField fld : fields) {
            if(!partitionColumnsList.contains(fld.toDDL())) {
                cols.add(fld.toDDL());
            }
        }

        query.append(String.join(",", cols)).append(")");
        // With no matching partition fields, the table is created without partitions.
        if (!partitionColumnsList.isEmpty()) {
            query.append(" PARTITIONED BY ")
                    .append("(")
                    .append(String.join(",", partitionColumnsList))
                    .append(") ");
        }
        query.append(" STORED AS ").append(storageFormat);
        query.append(" LOCATION ").append("'").append(targetLocation).append("'");
        return query.toString();
    }

    /**
     * Returns the DDL of each field whose name matches a partition column, ignoring case, in the
     * order of partitionColumns rather than schema order. For example, partitions [DT] and field
     * dt STRING give [`dt` STRING].
     */
    private List<String> getPartitionColumnsList(List<String> partitionColumns, StructField [] fields) {
        List<String> partitionColumnsList = new ArrayList<>();
        partitionColumns.forEach(partColumn -> Arrays.stream(fields).forEach(column -> {
            if(partColumn.equalsIgnoreCase(column.name())) {
                partitionColumnsList.add(column.toDDL());
            }
        }));
        return partitionColumnsList;
    }


    /**
     * Does nothing for tables without partition columns. Hive-compatible tables use MSCK REPAIR
     * TABLE. Other tables use the catalog API, which first switches the session's current database
     * to schemaName, and that change remains after this call.
     */
    private void recoverPartitions(SparkSession spark, String schemaName,
                                   String tableName, List<String> partitionColumns, Boolean isHiveCompatibleTable){
        if(!partitionColumns.isEmpty()) {
            LOG.info("Adding Partitions ");
            if (isHiveCompatibleTable) {
                spark.sql("MSCK REPAIR TABLE `" + schemaName + "`.`" + tableName + "`");
            } else {
                try {
                    spark.catalog().setCurrentDatabase(schemaName);
                    spark.catalog().recoverPartitions(tableName);
                } catch (Exception e) {
                    LOG.info("If jobs are failing with error \'ALTER TABLE RECOVER PARTITIONS only works on partitioned tables\' even if the table is partitioned then set :- create_hive_compatible_target_table at table level to \'true\' and try");
                    e.printStackTrace();
                    LOG.error(e);
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * Reports whether the catalog has the table. A catalog error is rethrown unchecked by
     * Throwables.propagate instead of being reported as a missing table.
     */
    public boolean checkIfTableExists(SparkSession sparkSession, String schemaName, String tableName) {
        try{
            if(!sparkSession.catalog().tableExists(schemaName, tableName)){
                return false;
            }
        }catch (Exception e){
            Throwables.propagate(e);
            return false;
        }

        return true;
    }
}
