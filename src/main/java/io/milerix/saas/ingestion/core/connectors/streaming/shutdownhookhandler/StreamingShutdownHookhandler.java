/*
 * Finishes a streaming ingestion job when the process shuts down, using state registered earlier.
 * addJobToShutDown stores the job id, listener, table options and merge flag in static fields, and
 * processShutDownHook reads them, so registration must come first. The hook skips work if the job
 * already ended. Otherwise it records streaming metrics, adds up and saves the table row count,
 * writes job summary lines, sets the table state and marks the job terminated. A merge-flag check
 * in the finally block runs on every path.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.shutdownhookhandler;

import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.core.connectors.streaming.listners.StreamingListener;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.merge.utils.MergeUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.log4j.Logger;
import org.apache.spark.JobExecutionStatus;

public class StreamingShutdownHookhandler {

  private static final Logger LOGGER = Logger.getLogger(StreamingShutdownHookhandler.class);
  /**
   * These static fields hold one registration only; a second call to addJobToShutDown overwrites
   * the first job's values.
   */
  private static String jobId;
  private static StreamingListener streamingListener;
  private static TableOptions tableOptions;
  private static boolean configuredForMergeBasedOnMicrobatch;

  public static void addJobToShutDown(String jobid, StreamingListener listener, TableOptions options, Boolean configuredForMergeBasedOnBatches) {
    jobId = jobid;
    streamingListener = listener;
    tableOptions = options;
    // Auto-unboxing the Boolean argument means passing null throws a NullPointerException here.
    configuredForMergeBasedOnMicrobatch = configuredForMergeBasedOnBatches;
    LOGGER.info("Adding JobId : " + jobId + " for kafka shutdown hook");
  }

  public static void processShutDownHook()  {
    try {
      Job job = new JobDAOImpl().getJob(jobId);
      // Status is compared case-insensitively. Returning here still runs the finally block, so a
      // configured merge still updates governor state.
      if (job.getStatus().equalsIgnoreCase(CrawlJobProgressUtil.JobStatus.TERMINATED.name()) || job.getStatus().equalsIgnoreCase(CrawlJobProgressUtil.JobStatus.FAILED.name())) {
        LOGGER.info("Skipping shutdown hook since status changed by postJobActions");
        return;
      }
      Governor.tableCrawl(tableOptions.getJobId(), tableOptions.getTableId());
      boolean isCrawlSuccessful = true;
      String tableName = tableOptions.getCrawlOptions().getTargetTableName();
      String tableId = tableOptions.getTableId();
      long previousRowCount = CrawlJobProgressUtil.getPreviousRowCount(tableId);
      // The new total adds this run's successful records to the count stored before the run, for
      // example 1000 previous plus 250 successful gives 1250.
      long rowCount = streamingListener.getTotalSuccessfulRecords() + previousRowCount;
      String metricsStatus = isCrawlSuccessful ? JobExecutionStatus.SUCCEEDED.name() : JobExecutionStatus.FAILED.name();
      CrawlJobProgressUtil.insertIngestionStreamingMetrics(
              tableOptions,
              metricsStatus,
              streamingListener.getTotalSuccessfulRecords(),
              DistJobType.CDC,
              streamingListener.getNumberOfBatchesTriggered(),
              previousRowCount);
      // The combined total is saved, so the next run reads it back as its previous row count.
      CrawlJobProgressUtil.setTableRowCount(tableId, rowCount);
      ProgressUtil.addToJobSummary(jobId, "Streaming job completed for table : " + tableName);
      ProgressUtil.addToJobSummary(jobId, "Total records processed successfully for table " + tableName + " are : " + streamingListener.getTotalSuccessfulRecords());
      ProgressUtil.addToJobSummary(jobId, "Total error records for table " + tableName + " are : " + streamingListener.getTotalErrorRecords());
      TableDAOImpl dao = new TableDAOImpl();
      Table table = dao.getTable(tableId);
      // With 1250 rows the table becomes "ready"; only a total of zero, with no previous rows and
      // no successful records, leaves it "blank".
      if (rowCount > 0) {
        table.setState("ready");
      } else {
        table.setState("blank");
      }
      dao.updateTable(table);
      if (isCrawlSuccessful)
        CrawlJobProgressUtil.updateJobStatus(jobId, CrawlJobProgressUtil.JobStatus.TERMINATED);
      else
        CrawlJobProgressUtil.updateJobStatus(jobId, CrawlJobProgressUtil.JobStatus.FAILED);
    } catch (Exception ex) {
      // Any failure above is logged to the job summary and swallowed, and the job status is not
      // updated on this path.
      ProgressUtil.addToJobSummary(jobId, "post job actions couldn't be completed");
      ex.printStackTrace();
      return;
    } finally {
      // Runs after success, early skip or caught exception alike.
      if(configuredForMergeBasedOnMicrobatch) {
        MergeUtil.updateGovernorStateAfterMerge(tableOptions,true);
      }
    }
  }
}
