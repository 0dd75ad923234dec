/*
 * Records an ingestion job's progress in the metadata store. Most helpers load a table,
 * application or job record through a DAO, change one field and write it back. The metrics helpers
 * build a MetricsTableIngestion with job, source, table, start time, status, type and an end time
 * of now, fill row counts according to the job type, and pass it to CrawlUtil.addIngestionMetrics.
 * recordsWrittenByJob is the only mutable state, a static counter.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.dao.impl.ApplicationDAOImpl;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Application;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.spark.sql.SaveMode;

public class CrawlJobProgressUtil implements Serializable {

  /**
   * Static, so a single value is shared by every caller of this class in the same JVM. Instance
   * serialization does not carry it.
   */
  private static long recordsWrittenByJob;

  public static long getRecordsWrittenByJob() {
    return recordsWrittenByJob;
  }

  public static void setRecordsWrittenByJob(long recordsWrittenByJob) {
    CrawlJobProgressUtil.recordsWrittenByJob = recordsWrittenByJob;
  }

  /**
   * updateJobStatus lower-cases these names before storing them.
   */
  public enum JobStatus{
    STARTED,
    RUNNING,
    SUCCESS,
    TERMINATED,
    FAILED
  }
  public final static Logger LOG = Logger.getLogger(CrawlJobProgressUtil.class);

  /**
   * Replaces the streaming details on the application found by table and job id, then saves it.
   * Any failure is logged and rethrown as IWException.
   */
  public static void updateStreamingDetails(String tableId, String jobId, Application.StreamingDetails streamingDetails) {
    try {
      ApplicationDAOImpl impl = new ApplicationDAOImpl();
      Application application = impl.getApplication(tableId, jobId);
      application.setStreamingDetails(streamingDetails);
      ApplicationDAOImpl.updateApplication(application);
    } catch (Exception e) {
      LOG.error("Error while adding streaming details to application", e);
      throw new IWException("Error updating application object", e);
    }
  }

  /**
   * Overwrites the stored row count with the given value rather than adding to it.
   */
  public static void setTableRowCount(String tableId, long rowCount) {
    TableDAOImpl tableDAOImpl = new TableDAOImpl();
    Table table = tableDAOImpl.getTable(tableId);
    table.setRowCount(rowCount);
    tableDAOImpl.updateTable(table);
  }

  /**
   * Copies the table's last ingested CDC value into lastMergedWatermark, moving the merge
   * watermark up to the last ingested value.
   */
  public static void setLastMergedvalue(String tableId){
    TableDAOImpl tableDAOImpl = new TableDAOImpl();
    Table table = tableDAOImpl.getTable(tableId);
    table.getLastIngestedCdcValue();
    table.setLastMergedWatermark(table.getLastIngestedCdcValue());
    tableDAOImpl.updateTable(table);
  }
  public static void setTableFullLoadPerformed(String tableId) {
    TableDAOImpl tableDAOImpl = new TableDAOImpl();
    Table table = tableDAOImpl.getTable(tableId);
    table.setFullLoadPerformed(true);
    tableDAOImpl.updateTable(table);
  }
  /**
   * Unlike setLastMergedvalue, the watermark here comes from the caller instead of the table's CDC
   * value.
   */
  public static void setLastAsyncMergedWatermark(String tableId, String lastMergedWatermark){
    TableDAOImpl tableDAOImpl = new TableDAOImpl();
    Table table = tableDAOImpl.getTable(tableId);
    table.setLastMergedWatermark(lastMergedWatermark);
    tableDAOImpl.updateTable(table);
  }
  /**
   * The meaning of records depends on jobType. For FULL_LOAD and MERGE, and for CDC in Append
   * mode, it is the total now in the target. For CDC in other save modes, it is the rows fetched.
   */
  public static void insertIngestionMetrics(TableOptions tableOptions, String status, long records, DistJobType jobType) {
    MetricsTableIngestion metricsTableIngestion = new MetricsTableIngestion();
    metricsTableIngestion.setJobId(tableOptions.getJobId());
    metricsTableIngestion.setSourceId(tableOptions.getSourceId());
    metricsTableIngestion.setTableId(tableOptions.getTableId());
    metricsTableIngestion.setJobStartTime(tableOptions.getJobStartTime());
    metricsTableIngestion.setJobStatus(status);
    metricsTableIngestion.setJobType(jobType.name());
    metricsTableIngestion.setJobEndTime(System.currentTimeMillis());
    switch (jobType)
    {
      // A full load replaces the target, so rows fetched and total in target are the same number.
      case FULL_LOAD:
        metricsTableIngestion.setNumberOfRowsFetched(records);
        metricsTableIngestion.setTotalRecordsInTarget(records);
        break;
      // In Append mode, fetched is records minus the table's stored row count. For example, 1250
      // minus 1000 gives 250. This must run before setTableRowCount stores the new total, or the
      // difference comes out as 0.
      case CDC:
        if(tableOptions.getCrawlOptions().getSaveMode().equals(SaveMode.Append)) {
          metricsTableIngestion.setTotalRecordsInTarget(records);
          String tableId = tableOptions.getTableId();
          long previousRowCount = getPreviousRowCount(tableId);
          metricsTableIngestion.setNumberOfRowsFetched(records - previousRowCount);
        } else {
          metricsTableIngestion.setNumberOfRowsFetched(records);
        }
        break;
      // A merge reports only the total in target.
      case MERGE:
        metricsTableIngestion.setTotalRecordsInTarget(records);
        break;
      // An unexpected type is logged, but the metric is still written, with no counts set.
      default:
        LOG.error("Invalid jobType");
    }
    io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil.addIngestionMetrics(metricsTableIngestion);
  }

  /**
   * The previous count comes from the caller, not from the table. The total is previousRowCount
   * plus records, so 1000 and 50 give 1050, and fetched is 50.
   */
  public static void insertIngestionStreamingMetrics(TableOptions tableOptions, String status, long records,
                                                     DistJobType jobType, long numberOfMicroBatches, long previousRowCount) {
    MetricsTableIngestion metricsTableIngestion = new MetricsTableIngestion();
    metricsTableIngestion.setJobId(tableOptions.getJobId());
    metricsTableIngestion.setSourceId(tableOptions.getSourceId());
    metricsTableIngestion.setTableId(tableOptions.getTableId());
    metricsTableIngestion.setJobStartTime(tableOptions.getJobStartTime());
    metricsTableIngestion.setJobStatus(status);
    metricsTableIngestion.setJobType(jobType.name());
    metricsTableIngestion.setJobEndTime(System.currentTimeMillis());
    metricsTableIngestion.setTotalRecordsInTarget(previousRowCount + records);
    metricsTableIngestion.setNumberOfRowsFetched(records);
    metricsTableIngestion.setNumberOfMicroBatches(numberOfMicroBatches);
    io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil.addIngestionMetrics(metricsTableIngestion);
  }

  /**
   * segmentValue must be non-null, because its toString is logged before the metric is written.
   * Fetched and total are both set to records.
   */
  public static void insertIngestionSegmentMetrics(TableOptions tableOptions, String status, Segment segmentValue, long records, DistJobType jobType) {
    MetricsTableIngestion metricsTableIngestion = new MetricsTableIngestion();
    metricsTableIngestion.setJobId(tableOptions.getJobId());
    metricsTableIngestion.setSourceId(tableOptions.getSourceId());
    metricsTableIngestion.setTableId(tableOptions.getTableId());
    metricsTableIngestion.setJobStartTime(tableOptions.getJobStartTime());
    metricsTableIngestion.setJobStatus(status);
    metricsTableIngestion.setJobType(jobType.name());
    metricsTableIngestion.setJobEndTime(System.currentTimeMillis());
    metricsTableIngestion.setTotalRecordsInTarget(records);
    metricsTableIngestion.setNumberOfRowsFetched(records);
    metricsTableIngestion.setSegment(segmentValue);
    LOG.info(metricsTableIngestion.toString());
    LOG.info(metricsTableIngestion.getSegment().toString());
    io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil.addIngestionMetrics(metricsTableIngestion);
  }

  /**
   * A table with no stored row count counts as 0.
   */
  public static long getPreviousRowCount(String tableId) {
    TableDAOImpl tableDAO = new TableDAOImpl();
    Table table = tableDAO.getTable(tableId);
    return (table.getRowCount() == null) ? 0 : table.getRowCount();
  }

  /**
   * Stores the enum name lower-cased, so SUCCESS becomes "success".
   */
  public static void updateJobStatus(String jobId, JobStatus status){
    new JobDAOImpl().updateJobStatus(jobId, status.name().toLowerCase());
  }
}
