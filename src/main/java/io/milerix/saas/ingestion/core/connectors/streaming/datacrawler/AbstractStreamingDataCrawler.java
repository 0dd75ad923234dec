/*
 * Drives the lifecycle of a Spark structured-streaming ingestion job. The constructor prepares
 * error tracking, addListener attaches a query listener and a schema listener to the session, and
 * preJob registers shutdown handling, prepares the bad-records directory, target database and
 * error table, and honours a pending cancel file. After the run, postJobActions records row
 * counts, metrics, table state and job status. runJob and getErrorThreshold throw here, and
 * stopStreamingJob blocks until a cancel file appears or the query ends. The listener, accumulator
 * and job options are state shared across these steps.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.datacrawler;

import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.streaming.listners.SchemaListener;
import io.milerix.saas.ingestion.core.connectors.streaming.listners.StreamingListener;
import io.milerix.saas.ingestion.core.connectors.streaming.shutdownhookhandler.StreamingShutdownHookhandler;
import io.milerix.saas.ingestion.core.connectors.streaming.utils.StreamingUtils;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.ErrorRecords;
import io.milerix.saas.ingestion.core.job.merge.utils.MergeUtil;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.spark.JobExecutionStatus;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.util.LongAccumulator;

public class AbstractStreamingDataCrawler extends AbstractDataCrawler {

  protected String sourceId;
  protected StreamingListener streamingListener = null;
  protected SchemaListener schemaListener = null;
  protected ErrorRecords errorRecords = null;
  /**
   * Spark accumulator registered as "errorCount" and handed to StreamingListener, so error counts
   * added during the job reach the listener.
   */
  protected LongAccumulator errorCount;
  /**
   * Read once from the table's stored configuration; when true, postJobActions updates the merge
   * governor state in its finally block.
   */
  protected Boolean configuredForMergeBasedOnMicrobatch;
  protected CrawlOptions crawlOptions;

  public AbstractStreamingDataCrawler(JobArguments jobArguments) {
    super(jobArguments);
    sourceId = tableOptions.getSourceId();
    crawlOptions = tableOptions.getCrawlOptions();
    // Bad records go under the crawl's bad-records path with the job id appended, the same
    // directory preJob creates if it is missing.
    this.errorRecords =
        new ErrorRecords(
            getSerializableHadoopConf(spark),
            CrawlUtil.getJobIdAppendedBadRecordsPath(
                tableOptions.getCrawlOptions().getBadRecordsPath(), jobId));
    this.errorCount = spark.sparkContext().longAccumulator("errorCount");
    this.configuredForMergeBasedOnMicrobatch =
        StreamingUtils.isConfiguredForMergeBasedOnMicrobatch(
            jobArguments.getTableFromMetaStore().getConfiguration());
  }

  /**
   * Any exception, including the one getErrorThreshold throws unless overridden, makes this return
   * false. In that case schemaListener may already be assigned while nothing is registered.
   */
  @Override
  public boolean addListener() {
    try {
      this.schemaListener = new SchemaListener(tableOptions);
      this.streamingListener =
          new StreamingListener(jobArguments, spark, errorCount, getErrorThreshold());
      spark.streams().addListener(streamingListener);
      spark.sparkContext().addSparkListener(schemaListener);
      return true;
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getStackTrace(e), e);
      return false;
    }
  }

  /**
   * Returns true when the job may start, and false when it was cancelled through the cancel file
   * or any step threw. It passes streamingListener to the shutdown handler, so addListener must
   * run first or null is handed over.
   */
  @Override
  public boolean preJob() {
    try {

      StreamingShutdownHookhandler.addJobToShutDown(
          jobId,
          streamingListener,
          tableOptions,
          this.configuredForMergeBasedOnMicrobatch); // for graceful shutdown
      registerForShutDown(2);
      String badRecordsPath = crawlOptions.getBadRecordsPath();
      String badRecordsJobPath = CrawlUtil.getJobIdAppendedBadRecordsPath(badRecordsPath, jobId);
      IWFS fs = runTimeContext.dataLake().fs();
      // The per-job directory is created only when absent, so a rerun with the same job id reuses
      // it.
      if (!fs.exists(badRecordsJobPath)) {
        fs.mkdirs(badRecordsJobPath);
      }
      if (!crawlOptions.isTargetDatabaseExists()) {
        String createSchema = "create database if not exists " + crawlOptions.getTargetSchemaName();
        spark.sql(createSchema);
      }
      LOG.info("Creating error table");
      // The error table is created only when missing, because createErrorTable drops and recreates
      // it, and an existing table would lose its definition.
      if (!spark
          .catalog()
          .tableExists(crawlOptions.getTargetSchemaName(), crawlOptions.getErrorTableName())) {
        createErrorTable(
            badRecordsPath, crawlOptions.getTargetSchemaName(), crawlOptions.getErrorTableName());
        LOG.info("Created error table");
      }

      // If cancelling via file is off, or no file exists, the job starts. A file that does not
      // mention this job id is deleted and the job starts. A file that does mention it is deleted
      // and the job refuses to start. The match is a plain substring test on the file contents.
      if (!jobArguments.isCancelJobViaFile()) {
        return true;
      }
      LOG.info("Deleting job cancel file if exists");
      if (!fs.exists(jobArguments.getCancelFilePath())) {
        return true;
      }
      String data = fs.readFileToString(jobArguments.getCancelFilePath());
      if (!data.contains(jobArguments.getJobId())) {
        fs.delete(jobArguments.getCancelFilePath());
        return true;
      }
      LOG.info("Cancelling the job " + jobArguments.getJobId());
      fs.delete(jobArguments.getCancelFilePath());
      return false;
    } catch (Exception e) {
      LOG.error("Error creating error table", e);
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public void removeListener() {
    // Null checks let this run even when addListener failed before assigning a listener.
    if (this.streamingListener != null) {
      spark.streams().removeListener(this.streamingListener);
    }
    if (this.schemaListener != null) {
      spark.sparkContext().removeSparkListener(this.schemaListener);
    }
  }

  @Override
  public boolean runJob() throws Exception {
    throw new NotImplementedException();
  }

  /**
   * Throws here, and addListener calls this, so listener registration fails unless a subclass
   * overrides it.
   */
  @Override
  public long getErrorThreshold() {
    throw new NotImplementedException();
  }

  /**
   * Deletes any leftover cancel file so that a later preJob for this job is not cancelled by it.
   * Failures are only logged and the method still returns true.
   */
  @Override
  public boolean postJob() {
    if (jobArguments.isCancelJobViaFile()) {
      try {
        IWFS fs = runTimeContext.dataLake().fs();
        LOG.info("Deleting job cancel file");
        if (fs.exists(jobArguments.getCancelFilePath())) {
          fs.delete(jobArguments.getCancelFilePath());
        }
      } catch (Exception e) {
        LOG.error("Error while trying to delete cancel file: ", e);
        e.printStackTrace();
      }
    }
    return true;
  }

  /**
   * Creates the table over the base bad-records path, partitioned by jobId, then registers
   * partitions already on disk. It uses MSCK REPAIR for the Hive-compatible format, otherwise the
   * catalog's recoverPartitions. recoverPartitions resolves the unqualified name in the current
   * database, hence setCurrentDatabase, which stays switched for the rest of the session.
   */
  private void createErrorTable(String badRecordsBasePath, String schemaName, String tableName)
      throws Exception {
    String errorTableName = schemaName + "." + tableName;
    String dropTable = "DROP TABLE IF EXISTS " + errorTableName;
    List<StructField> columns = getErrorTableColumns();
    String partitionColumn = "jobId";
    String createTable =
        CrawlUtil.errorTableCreateStatement(
            errorTableName,
            columns,
            partitionColumn,
            crawlOptions.isCreateHiveCompatibleTable(),
            badRecordsBasePath);
    spark.sql(dropTable);
    spark.sql(createTable);
    if (crawlOptions.isCreateHiveCompatibleTable()) {
      String partitionSQL = "MSCK REPAIR TABLE " + errorTableName;
      spark.sql(partitionSQL);
    } else {
      spark.catalog().setCurrentDatabase(schemaName);
      spark.catalog().recoverPartitions(tableName);
    }
  }

  /**
   * Seven nullable string columns; jobId must stay in the list because createErrorTable names it
   * as the partition column.
   */
  private List<StructField> getErrorTableColumns() {
    List<StructField> columns = new ArrayList<>();
    columns.add(StructField.apply("message", DataTypes.StringType, true, Metadata.empty()));
    columns.add(StructField.apply("topic", DataTypes.StringType, true, Metadata.empty()));
    columns.add(StructField.apply("partition", DataTypes.StringType, true, Metadata.empty()));
    columns.add(StructField.apply("offset", DataTypes.StringType, true, Metadata.empty()));
    columns.add(StructField.apply("reason", DataTypes.StringType, true, Metadata.empty()));
    columns.add(StructField.apply("record", DataTypes.StringType, true, Metadata.empty()));
    columns.add(StructField.apply("jobId", DataTypes.StringType, true, Metadata.empty()));
    return columns;
  }

  /**
   * The hook thread runs the streaming shutdown handler, to which preJob adds this job just before
   * calling this.
   */
  private void registerForShutDown(int priority) {
    LOG.info("Registering job for shutdown hook");
    Thread runnable = new Thread(StreamingShutdownHookhandler::processShutDownHook);
    CoreHelper.registerForShutDown(runnable, priority);
  }

  /**
   * The stored row count is cumulative. For example, 1,000 previous rows plus 250 successful
   * records this run sets 1,250, while the metrics row gets 250 and 1,000 as separate values.
   */
  @Override
  public boolean postJobActions(boolean isCrawlSuccessful) {
    try {
      String tableName = tableOptions.getCrawlOptions().getTargetTableName();
      String tableId = tableOptions.getTableId();
      long previousRowCount = CrawlJobProgressUtil.getPreviousRowCount(tableId);
      setRowCount(streamingListener.getTotalSuccessfulRecords() + previousRowCount);
      String metricsStatus =
          isCrawlSuccessful
              ? JobExecutionStatus.SUCCEEDED.name()
              : JobExecutionStatus.FAILED.name();
      CrawlJobProgressUtil.insertIngestionStreamingMetrics(
          tableOptions,
          metricsStatus,
          streamingListener.getTotalSuccessfulRecords(),
          DistJobType.CDC,
          streamingListener.getNumberOfBatchesTriggered(),
          previousRowCount);
      CrawlJobProgressUtil.setTableRowCount(tableId, this.getRowCount());
      addCrawlSummary("Streaming job completed for table : " + tableName);
      addCrawlSummary(
          "Total records processed successfully for table "
              + tableName
              + " are : "
              + streamingListener.getTotalSuccessfulRecords());
      addCrawlSummary(
          "Total error records for table "
              + tableName
              + " are : "
              + streamingListener.getTotalErrorRecords());
      TableDAOImpl dao = new TableDAOImpl();
      Table table = dao.getTable(tableId);
      // A failed run still leaves the table ready if it holds any rows from this or earlier runs;
      // only a failed run with zero total rows marks it blank.
      if (!isCrawlSuccessful && this.getRowCount() <= 0) {
        table.setState("blank");
      } else {
        table.setState("ready");
      }
      dao.updateTable(table);
      if (isCrawlSuccessful) {
        CrawlJobProgressUtil.updateJobStatus(jobId, CrawlJobProgressUtil.JobStatus.TERMINATED);
      } else {
        CrawlJobProgressUtil.updateJobStatus(jobId, CrawlJobProgressUtil.JobStatus.FAILED);
      }
      return true;
    } catch (Exception ex) {
      addCrawlSummary("post job actions couldn't be completed");
      ex.printStackTrace();
      return false;
    } finally {
      if (configuredForMergeBasedOnMicrobatch) {
        MergeUtil.updateGovernorStateAfterMerge(this.tableOptions, true);
      }
    }
  }

  /**
   * Blocks while the query is active, checking for the cancel file every
   * stopStreamingPollingFrequency seconds. Once the file appears it stops the query, and the next
   * isActive check ends the loop. When cancel via file is off, it returns at once without waiting.
   * Any failure, including an interrupted sleep or a null frequency, is rethrown as IWException.
   */
  protected void stopStreamingJob(
      StreamingQuery streamingQuery, Integer stopStreamingPollingFrequency) {
    if (this.jobArguments.isCancelJobViaFile()) {
      try {
        IWFS fs = runTimeContext.dataLake().fs();
        while (streamingQuery.isActive()) {
          if (fs.exists(this.jobArguments.getCancelFilePath())) {
            LOG.info(
                "Stopping the job since cancel file found at "
                    + this.jobArguments.getCancelFilePath());
            streamingQuery.stop();
          } else {
            Thread.sleep(stopStreamingPollingFrequency * 1000L);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new IWException("Failed while stopping streaming job");
      }
    }
  }
}
