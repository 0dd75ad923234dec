/*
 * Writes ingestion data into Delta Lake tables and registers those tables in the Spark catalog. A
 * batch write saves files with schema merging, then createTable registers or recreates the catalog
 * entry, then setAdditionalTableProperties applies optional auto-optimize settings. A streaming
 * write appends to the same location under a checkpoint. appendSegmentToTable merges a staged
 * segment into the target: if the target exists it runs INSERT ... SELECT from the segment table,
 * otherwise it uses a _lock file beside the target to move the segment directory into place, and
 * afterwards it drops the segment table.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.DeltaMergeHandler;
import io.milerix.data.connector.target.writer.impl.DeltaTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.saas.ingestion.core.job.merge.data.IngestionDeltaMergeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.streaming.OutputMode;
import org.apache.spark.sql.streaming.StreamingQuery;

/**
 * Every method reads its settings by casting the table properties to
 * IngestionSparkTableProperties, so a target carrying any other properties type fails with
 * ClassCastException.
 */
public class IngestionDeltaTargetWriter extends DeltaTargetWriter {
    public static final Logger LOG = Logger.getLogger(IngestionDeltaTargetWriter.class);

    @Override
    public void write(SparkSession sparkSession, DataFrameWriter writer, SaveMode saveMode, SparkTable target) {

        IngestionSparkTableProperties tableTargetDetails = (IngestionSparkTableProperties) target.getTableProperties();
        // Lets columns that appear only in the incoming data be added to the Delta table schema
        // instead of failing the write.
        writer.option("mergeSchema", "true");
        writer
                .mode(saveMode)
                .format("DELTA")
                .save(tableTargetDetails.getLocation());
        // Runs after the save because CREATE TABLE ... LOCATION reads the Delta log that the save
        // just wrote; the same saveMode decides whether an existing catalog entry is dropped and
        // recreated.
        createTable(sparkSession, target, saveMode);
        setAdditionalTableProperties(sparkSession, target);

    }

    @Override
    public StreamingQuery writeStreamingData(RunTimeContext runTimeContext, DataStreamWriter<Row> writer, BaseTable target){

        SparkSession sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        SparkTable sparkTable = (SparkTable)target;
        IngestionSparkTableProperties tableTargetDetails = (IngestionSparkTableProperties)sparkTable.getTableProperties();
        writer.option("mergeSchema", "true");
        String checkPointLocation = tableTargetDetails.getCheckPointLocation();
        String targetLocation = tableTargetDetails.getLocation();
        List<String> partitionColumns = tableTargetDetails.getPartitionByColumns();
        // The list must be non-null; an empty list leaves the stream unpartitioned.
        if(!partitionColumns.isEmpty()) {
            writer.partitionBy( partitionColumns.toArray( new String[partitionColumns.size()]));
        }
        // Returns the started query without waiting for it; the checkpoint location records stream
        // progress so a restarted query resumes where it stopped.
        return writer
                .outputMode(OutputMode.Append())
                .format("DELTA")
                .option("checkpointLocation",checkPointLocation)
                .start(targetLocation);
    }

    @Override
    public void appendSegmentToTable(RunTimeContext runTimeContext, BaseTable targetDetails) {

        SparkSession sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        SparkTable target = (SparkTable) targetDetails;
        IngestionSparkTableProperties tableTargetDetails = (IngestionSparkTableProperties) target.getTableProperties();
        String targetSchema = target.getSchema().getName();
        String targetTableName = target.getTableName();
        String segmentTableName = tableTargetDetails.getSegmentTableName();
        String segmentLocation = tableTargetDetails.getSegmentLocation();
        String targetLocation = tableTargetDetails.getLocation();
        // Becomes true only when both the target directory and its catalog entry exist; an
        // IOException while checking leaves it false and sends control to the create path.
        boolean tableExists = false;
        FileSystem fs = null;
        Path targetPath = new Path(targetLocation);
        try {
            fs = targetPath
                    .getFileSystem(getConfWithStorageKeys(
                            sparkSession,
                            runTimeContext.dataLake().fsConfiguration()
                    ));
            if (fs.exists(targetPath) && checkIfTableExists(sparkSession, targetSchema, targetTableName)) {
                tableExists = true;
            } else {
                LOG.info("Table " + targetTableName + " does not exists");
            }
        } catch (IOException e) {
            LOG.error("Error while checking table status: " + targetTableName, e);
        }
        if (tableExists) {
            runInsertQuery(sparkSession, fs, targetSchema, targetTableName, segmentTableName, segmentLocation);
        } else {
            Path src = new Path(segmentLocation);
            //Create table
            Path dst = new Path(targetLocation);
            // The lock sits in the target's parent directory, e.g. target /lake/db/t gives
            // /lake/db/_lock; createNewFile returns false when the file already exists, so only
            // the caller that creates it moves its segment into place.
            Path lock = new Path(dst.getParent().toString() + "/_lock");
            Configuration configuration = getConfWithStorageKeys(sparkSession,
                    runTimeContext.dataLake().fsConfiguration());
            try {
                fs = dst.getFileSystem(configuration);
                if (fs.createNewFile(lock)) {
                    // Renames the whole segment directory so it becomes the target directory; a
                    // false result is thrown and then rewrapped by the catch below.
                    if (!fs.rename(src, dst)) {
                        throw new RuntimeException("Failed to move segment " + src + " to " + dst);
                    }
                    // Overwrite makes createTable drop any stale catalog entry for a non-CDC table
                    // and recreate it over the moved data.
                    createTable(sparkSession, target, SaveMode.Overwrite);
                } else {
                    // Another writer holds the lock: wait 15 seconds for it to create the table
                    // and then insert; if the table is still absent, wait another 15 seconds and
                    // insert without checking again.
                    LOG.info("Probable conflict in locking, sleeping for 15 secs");
                    Thread.sleep(15000L);
                    if (fs.exists(targetPath) && checkIfTableExists(sparkSession, targetSchema, targetTableName)) {
                        runInsertQuery(sparkSession, fs, targetSchema, targetTableName, segmentTableName, segmentLocation);
                    } else {
                        Thread.sleep(15000L);
                        runInsertQuery(sparkSession, fs, targetSchema, targetTableName, segmentTableName, segmentLocation);
                    }
                }
            } catch (Exception ex) {
                // Catches every failure, including interruption of the sleeps, and rethrows it
                // wrapped.
                LOG.error("Failed to create lock file on " + segmentTableName, ex);
                throw new RuntimeException("Error while appending segment " + segmentTableName, ex);
            } finally {
                //drop lock
                try {
                    // Runs for the lock holder and for waiters alike, so the lock is removed once
                    // any participant finishes.
                    fs.delete(lock, true);
                } catch (IOException e) {
                    LOG.error("Error while deleting lock file: " + lock.toString(), e);
                }
            }
        }


        //drop segment
        if (checkIfTableExists(sparkSession, targetSchema, segmentTableName)) {
            String query = "DROP TABLE IF EXISTS`" + targetSchema + "`.`"
                    + segmentTableName + "`";
            executeSparkStatement(sparkSession, query);
        }
    }

    /**
     * SELECT * inserts columns by position, so segment and target columns must line up in order.
     * The segment directory is deleted after the insert; a failed delete is only logged and does
     * not fail the append.
     */
    private void runInsertQuery(SparkSession spark, FileSystem fs, String schemaName, String tableName, String chunkTableName,
                                String chunkTargetLoc) {
        String query = "INSERT INTO `" + schemaName + "`.`"
                + tableName + "` SELECT * FROM `" + schemaName + "`.`" + chunkTableName + "`";

        executeSparkStatement(spark, query);
        Path src = new Path(chunkTargetLoc);
        //delete source dir
        try {
            fs.delete(src, true);
        } catch (IOException e) {
            LOG.error("Cannot delete directory " + src, e);
        }
    }

    public boolean checkIfTableExists(SparkSession sparkSession, String schemaName, String tableName) {
        if (sparkSession.catalog().tableExists(schemaName, tableName)){
            return true;
        }
        return false;
    }

    /**
     * Passes this writer to the ingestion merge handler so the handler works with this class's
     * table handling.
     */
    @Override
	protected DeltaMergeHandler getMergeHandler(RunTimeContext runTimeContext, BaseTable targetTable,
			SparkDataWrapper sparkDataWrapper){
        return new IngestionDeltaMergeHandler(runTimeContext, sparkDataWrapper, targetTable, this);
	};

    protected void setAdditionalTableProperties(SparkSession sparkSession, SparkTable target) {
        String schemaName = target.getSchema().getName();
        String tableName = target.getTableName();
        IngestionSparkTableProperties targetDetails = (IngestionSparkTableProperties) target.getTableProperties();
        // Issues no statement when both flags are false. With both true the query is "ALTER TABLE
        // db.t SET TBLPROPERTIES (delta.autoOptimize.optimizeWrite =
        // true,delta.autoOptimize.autoCompact = true)".
        if(targetDetails.isOptimizeDeltaWrite() || targetDetails.isAutoCompactDeltaTable()) {
            List<String> tableProperties = new ArrayList<>();
            StringBuilder query = new StringBuilder();

            query.append("ALTER TABLE ");
            query.append(schemaName).append(".").append(tableName);
            query.append(" SET TBLPROPERTIES (");
            if (targetDetails.isOptimizeDeltaWrite()) {
                tableProperties.add("delta.autoOptimize.optimizeWrite = true");
            }
            if (targetDetails.isAutoCompactDeltaTable()) {
                tableProperties.add("delta.autoOptimize.autoCompact = true");
            }

            query.append(StringUtils.join(tableProperties, ","));
            query.append(")");

            executeSparkStatement(sparkSession, query.toString());
        }
    }

    @Override
    public void createTable(SparkSession sparkSession, SparkTable target, SaveMode saveMode) {
        try{
            String schemaName = target.getSchema().getName();
            String tableName = target.getTableName();
            IngestionSparkTableProperties targetDetails = (IngestionSparkTableProperties) target.getTableProperties();
            // With an empty schema name nothing is created, dropped or analyzed.
            if (StringUtils.isNotEmpty(schemaName)) {
                List<String> sqls = new ArrayList<>();
                if(!sparkSession.catalog().databaseExists(schemaName)){
                    LOG.info("target schema doesn't exist, creating");
                    createDatabaseIfNotExists(sparkSession,schemaName);
                }
                if (checkIfTableExists(sparkSession, schemaName, tableName)) {
                    // An existing entry is kept for CDC jobs and for Append mode; otherwise it is
                    // dropped and recreated at the configured location, so the two statements are
                    // queued in that order.
                    if (!targetDetails.isCDCJob() && !saveMode.equals(SaveMode.Append)) {
                        dropTableIfExists(schemaName, tableName, sqls);
                        sqls.add(createTableStatement(schemaName, tableName, targetDetails.getLocation()));
                    }
                } else {
                    sqls.add(createTableStatement(schemaName, tableName,  targetDetails.getLocation()));
                }
                // Added on every path, so statistics are refreshed even when the table is kept;
                // NOSCAN gathers size metadata without reading the data files.
                sqls.add("ANALYZE TABLE " + schemaName+"."+tableName + " COMPUTE STATISTICS NOSCAN");
                for ( String sql : sqls) {
                    LOG.info("Running sql " + sql);
                    executeSparkStatement(sparkSession, sql);
                }
            } else {
                LOG.info("Skipping table creation since table name is not given");
            }


        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * For schema db, table t and location /lake/db/t this yields "CREATE TABLE if not exists db.t
     * USING DELTA  LOCATION '/lake/db/t'"; the location is inserted between single quotes exactly
     * as given.
     */
    private String createTableStatement(String schemaName, String tableName, String targetLocation) {
        try{
            if (StringUtils.isNotEmpty(schemaName)) {
                tableName = schemaName + "." + tableName;
            }

            StringBuilder query = new StringBuilder();
            query.append("CREATE TABLE if not exists ").append(tableName);
            query.append(" USING DELTA ");
            query.append(" LOCATION ").append("'").append(targetLocation).append("'");

            return query.toString();
        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only queues the statement in sqls and executes nothing; the caller runs the list in order,
     * so the drop comes before the create that follows it.
     */
    public void dropTableIfExists(String schemaName, String targetTableName, List<String> sqls) {
        try{
            if (StringUtils.isNotEmpty(schemaName)) {
                targetTableName = schemaName + "." + targetTableName;
            }
            sqls.add("drop table if exists " + targetTableName);
        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Any failure of OPTIMIZE is logged and swallowed, so compaction never fails the caller.
     */
    public void runStorageFormatSpecificQueries(SparkSession sparkSession, String schemaName, String tableName) {
        try{
            String optimizeQuery = "OPTIMIZE " + schemaName +"." +tableName;
            executeSparkStatement(sparkSession, optimizeQuery);
        }catch (Exception e){
            e.printStackTrace();
            LOG.error("Error while running optimize option for table" + e.getMessage());
        }

    }
}
