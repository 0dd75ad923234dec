/*
 * Base class for Spark ingestion jobs that crawl one table into a target schema and then record
 * the result. The constructor works out the job identity and whether this is a CDC or full-load
 * job, and checks whether the target database and table exist. Subclasses implement runJob.
 * postJobActions then turns the crawl outcome into row counts, an error-threshold check, job
 * summary lines, ingestion metrics, table metadata updates, pending-CDC entries and Governor
 * state. Chunk-load jobs are handled per segment instead, counting only the rows that match each
 * segment's chunk values. rowCount and errorRecords are shared mutable state that these post-crawl
 * steps read.
 */
package io.milerix.saas.ingestion.core.job.ingest.data;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.IWIngestionListener;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.PendingCDCDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Chunks;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.PendingCDC;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.JobExecutionStatus;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.util.SerializableConfiguration;

public abstract class AbstractDataCrawler {
 public static final Logger LOG = Logger.getLogger(AbstractDataCrawler.class);
 protected String jobId;
 protected String tableId;
 protected TableOptions tableOptions;
 protected RunTimeContext runTimeContext;
 protected IWIngestionListener listener = null;
 /**
  * Overwritten by postJobActions or postSegmentJobActions with a count read back from the target
  * table; it feeds the metrics and the error-threshold check.
  */
 protected long rowCount = 0L;
 /**
  * Stays 0 unless setErrorRecords is called; it is compared against rowCount and the configured
  * threshold.
  */
 protected long errorRecords = 0L;
 protected DistJobType jobType;
 protected SparkSession spark;
 protected JobArguments jobArguments;

 public AbstractDataCrawler(JobArguments jobArguments) {
  this.jobArguments = jobArguments;
  this.tableOptions = jobArguments.getTableOptions();
  this.jobId = jobArguments.getJobId();
  this.tableId = jobArguments.getTableId();
  this.runTimeContext = jobArguments.getRunTimeContext();
  this.spark = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
  if(tableOptions.getCrawlOptions().isCDCJob()){
   this.jobType = DistJobType.CDC;
  }else {
   this.jobType = DistJobType.FULL_LOAD;
  }
  boolean doesDBExists = false;
  // A failing catalog lookup is treated as the database not existing, so construction does not
  // abort.
  try {
   doesDBExists = runTimeContext.engine().iwSparkSessionInstance().sparkSession()
           .catalog().databaseExists(tableOptions.getCrawlOptions().getTargetSchemaName());
  } catch (Throwable e) {
   doesDBExists = false;
  }
  this.tableOptions.getCrawlOptions().setTargetDatabaseExists(doesDBExists);
  // The table is looked up only when the database exists; otherwise the table-exists flag keeps
  // whatever value it already had.
  if(this.tableOptions.getCrawlOptions().isTargetDatabaseExists()){
   this.tableOptions.getCrawlOptions().setTargetTableExists(runTimeContext.engine().
           iwSparkSessionInstance().sparkSession().catalog().
           tableExists(this.tableOptions.getCrawlOptions().getTargetSchemaName(),
                   this.tableOptions.getCrawlOptions().getTargetTableName()));
  }
  LOG.info(tableOptions.toString());
 }

 /**
  * Creates and registers an ingestion listener on the Spark session, logging and returning false
  * instead of throwing. If registration fails after construction, listener is still set, so
  * removeListener will still try to remove it.
  */
 public boolean addListener(){
  try{
   listener = new IWIngestionListener(tableOptions, runTimeContext.engine().iwSparkSessionInstance().sparkSession());
   CrawlUtil.configureIngestionListener(listener, runTimeContext.engine().iwSparkSessionInstance().sparkSession());
   return true;
  }catch (Exception e){
   LOG.error(e);
   return false;
  }
 }

 public boolean preJob(){
  return true;
 }

 public abstract boolean runJob() throws Exception;
 /**
  * The default post-run hook only persists the last ingested CDC value, and returns the result of
  * that update.
  */
 public boolean postJob(){
  // update last ingested cdc value if applicable
  return updateLastIngestedCDCValueIfNeeded();
 }

 public void removeListener(){
  if(listener != null)
   CrawlUtil.removeIngestionListener(listener, runTimeContext.engine().iwSparkSessionInstance().sparkSession());
 }

 /**
  * Chunk-load jobs return from the segment branch, so they skip the table-wide row count, pending
  * CDC and Governor update below.
  */
 public boolean postJobActions(boolean isCrawlSuccessful){
  boolean postCrawlStatus = false;
  if (tableOptions.getCrawlOptions().isChunkLoadJob()){
   boolean postSegmentsCrawlStatus = true;
   // Segments come from the stored job definition's first table, not from tableOptions.
   List<Segment> segmentsListFromJob = new JobDAOImpl().getJob(jobId).
           getParams().getTables().get(0).getSegmentList();
   boolean isRunSegmentsInSingleJob = tableOptions.getCrawlOptions().isRunSegmentsInSingleJob();
   for (Segment segment : segmentsListFromJob) {
    // With one segment per job, only the segment whose id matches the crawl options is processed.
    // If none matches, the loop ends and true is returned.
    if (!isRunSegmentsInSingleJob) {
     if (tableOptions.getCrawlOptions().getSegmentId().equalsIgnoreCase(segment.getSegmentId())) {
      return postSegmentJobActions(segment, isCrawlSuccessful);
     }
    } else {
     // The call sits before && so every segment is processed even after one fails; the status
     // becomes false if any segment returns false.
     postSegmentsCrawlStatus = postSegmentJobActions(segment, isCrawlSuccessful) && postSegmentsCrawlStatus;
    }
   }
   return postSegmentsCrawlStatus;
  }
  // Counts the whole target table, so after an append the count includes rows from earlier runs;
  // this is the count the metrics and the threshold check see.
  setRowCount(getRowCount(tableOptions.getCrawlOptions().getTargetSchemaName(),
          tableOptions.getCrawlOptions().getTargetTableName()));
  if (isCrawlSuccessful && !isErrorThresholdCrossed(getRowCount(), getErrorRecords(),
          tableOptions.getCrawlOptions().getTargetTableName())) {
   // Successful crawl
   addCrawlSummary("Ingestion finished successfully for table " +
           tableOptions.getCrawlOptions().getTargetTableName());
   addCrawlSummary("Error records for table " + tableOptions.getCrawlOptions().getTargetTableName()
           + " are " + getErrorRecords());
   CrawlJobProgressUtil.insertIngestionMetrics(tableOptions, JobExecutionStatus.SUCCEEDED.name(),
           getRowCount(),jobType);
   // CDC jobs update the stored row count only in Append mode.
   if(isUpdateTableRowCount())
    CrawlJobProgressUtil.setTableRowCount(tableId, getRowCount());
   if(isFullLoadJob()) {
    LOG.info("setting full load performed as true...");
    CrawlJobProgressUtil.setTableFullLoadPerformed(tableId);
    LOG.info("setting full load performed as true... successful");
   }
   LOG.info("Ingestion fished successfully total records written by the job are " + getRowCount());
   // On success, the overall result is decided by the pending-CDC insert, which returns true when
   // that option is off.
   postCrawlStatus = addPendingCDCIfNeeded();
  } else {
   // error scenario
   addCrawlSummary("Ingestion failed for table " +
           tableOptions.getCrawlOptions().getTargetTableName());
   postCrawlStatus = false;
  }
  // Runs for both outcomes; updateGovernorStateAfterCrawl chooses the Governor call for each case.
  updateGovernorStateAfterCrawl(postCrawlStatus);
  return postCrawlStatus;
 }

 /**
  * Segment counterpart of postJobActions; its threshold message names the chunk table instead of
  * the target table.
  */
 public boolean postSegmentJobActions(Segment segmentCrawled, boolean isCrawlSuccessful){
  boolean postCrawlStatus = false;
  // Row count is refreshed only on success, so the failed-path metrics report whatever rowCount
  // held before.
  if (isCrawlSuccessful) {
   setRowCount(getSegmentRowCount(segmentCrawled, tableOptions.getCrawlOptions().getTargetSchemaName(),
           tableOptions.getCrawlOptions().getTargetTableName()));
  }
  if (isCrawlSuccessful && !isErrorThresholdCrossed(getRowCount(), getErrorRecords(),
          tableOptions.getCrawlOptions().getChunkTableName())) {
   // Successful crawl
   addCrawlSummary("Ingestion finished successfully for segment " +
           segmentCrawled.toString());
   addCrawlSummary("Error records for segment " + segmentCrawled.toString()
           + " are " + getErrorRecords());
   // A failed metrics insert is logged and does not change the returned status.
   try {
    CrawlJobProgressUtil.insertIngestionSegmentMetrics(tableOptions, JobExecutionStatus.SUCCEEDED.name(),
            segmentCrawled, getRowCount(), jobType);
   }catch (Exception e){
    e.printStackTrace();
    LOG.error(e);
   }
   LOG.info("Total records for " + segmentCrawled.toString() + " written by the job are " + getRowCount());
   postCrawlStatus = true;
  } else {
   // error scenario
   addCrawlSummary("Ingestion failed for segment " +
           segmentCrawled.toString());
   try {
    CrawlJobProgressUtil.insertIngestionSegmentMetrics(tableOptions, JobExecutionStatus.FAILED.name(),
            segmentCrawled, getRowCount(), jobType);
   }catch (Exception e){
    e.printStackTrace();
    LOG.error(e);
   }
   postCrawlStatus = false;
  }
  return postCrawlStatus;
 }

 /**
  * When enabled, copies the last ingested CDC value from the crawl options onto the stored table
  * record. On failure it logs the value so it can be entered manually and returns false. It
  * returns true when the option is disabled.
  */
 public boolean updateLastIngestedCDCValueIfNeeded() {
  String lastIngestedCDCValue = null;
  boolean status = true;
  try {
   if (tableOptions.getCrawlOptions().isAddLastIngestedCDCValue()) {
    TableDAOImpl tableDAO = new TableDAOImpl();
    Table table = tableDAO.getTable(tableOptions.getTableId());
    lastIngestedCDCValue = tableOptions.getCrawlOptions().getLastIngestedCDCValue();
    table.setLastIngestedCdcValue(lastIngestedCDCValue);
    tableDAO.updateTable(table);
   }
  } catch (Exception e) {
   LOG.error(ExceptionUtils.getFullStackTrace(e));
   if (StringUtils.isNotEmpty(lastIngestedCDCValue)) {
    LOG.error("Add this entry to table last ingested cdc value manually " + lastIngestedCDCValue);
   }
   status = false;
  }
  return status;
 }

 /**
  * Works like the no-argument version but takes the value as a parameter and skips the update when
  * it is null.
  */
 public boolean updateLastIngestedCDCValueIfNeeded(String lastIngestedCDCValue) {
  boolean status = true;
  try {
   if (tableOptions.getCrawlOptions().isAddLastIngestedCDCValue() && lastIngestedCDCValue != null) {
    TableDAOImpl tableDAO = new TableDAOImpl();
    Table table = tableDAO.getTable(tableOptions.getTableId());
    table.setLastIngestedCdcValue(lastIngestedCDCValue);
    tableDAO.updateTable(table);
   }
  } catch (Exception e) {
   LOG.error(ExceptionUtils.getFullStackTrace(e));
   if (StringUtils.isNotEmpty(lastIngestedCDCValue)) {
    LOG.error("Add this entry to table last ingested cdc value manually " + lastIngestedCDCValue);
   }
   status = false;
  }
  return status;
 }

 private boolean isFullLoadJob(){
  return jobType.equals(DistJobType.FULL_LOAD);
 }

 /**
  * When enabled, inserts a pending-CDC record with the job, the table, the target table name and
  * the crawl timestamp converted by DistJobsUtil. Any failure logs the record and returns false.
  */
 private boolean addPendingCDCIfNeeded() {
  PendingCDC pendingCDC = null;
  boolean status = true;
  try {
   if (tableOptions.getCrawlOptions().isAddPendingCDC()) {
    PendingCDCDAOImpl pendingCDCDAO = new PendingCDCDAOImpl();
    pendingCDC = new PendingCDC();
    pendingCDC.setJobId(tableOptions.getJobId());
    pendingCDC.setTableId(tableOptions.getTableId());
    pendingCDC.setTableName(tableOptions.getCrawlOptions().getTargetTableName());
    Date tableTimestamp = DistJobsUtil.getTableTimestamp(tableOptions.getCrawlOptions().getTimestamp());
    pendingCDC.setTableTimestamp(tableTimestamp);
    pendingCDCDAO.insertPendingCDC(pendingCDC);
   }
  } catch (Exception e) {
   LOG.error("Error while adding pending cdc ");
   if (pendingCDC != null) {
    LOG.error("Add this entry to metastore manually " + pendingCDC.toString());
   }
   status = false;
  }
  return status;
 }

 /**
  * Success on a non-CDC job marks the crawl completed, while success on a CDC job makes no call.
  * Failure on a CDC job marks the switch completed, and failure on any other job marks the crawl
  * failed. Exceptions are only logged.
  */
 protected void updateGovernorStateAfterCrawl(boolean jobStatus){
  try {
   if (jobStatus) {
    if (!tableOptions.getCrawlOptions().isCDCJob())
     Governor.tableCrawlCompleted(tableOptions.getJobId(), tableOptions.getTableId());
   } else {
    if (tableOptions.getCrawlOptions().isCDCJob())
     Governor.tableSwitchCompleted(tableOptions.getJobId(), tableOptions.getTableId());
    else
     Governor.tableCrawlFailed(tableOptions.getJobId(), tableOptions.getTableId());
   }
  }catch (Exception e){
   LOG.error(ExceptionUtils.getFullStackTrace(e));
  }
 }

 /**
  * Full loads always update the table row count; CDC jobs do so only when saving in Append mode.
  */
 private boolean isUpdateTableRowCount(){
  if(tableOptions.getCrawlOptions().isCDCJob()) {
   if(tableOptions.getCrawlOptions().getSaveMode().equals(SaveMode.Append))
    return true;
   else
    return false;
  }
  return true;
 }

 /**
  * Runs a count(*) query through Spark SQL, and an empty result yields 0. The job description
  * labels this Spark job in the UI.
  */
 private long getRowCount(String schemaName, String tableName){
  runTimeContext.engine().iwSparkSessionInstance().sparkSession().sparkContext()
          .setJobDescription("Getting Row Count for table");
  List<Row> resultSet = runTimeContext.engine().iwSparkSessionInstance().
          sparkSession().sql("Select count(*) as recordCount from " +
          schemaName + "." + tableName).collectAsList();
  long rowCount = 0L;
  Iterator iterator = resultSet.iterator();
  if (iterator.hasNext()) {
   Row row =  (Row) iterator.next();
   rowCount = (long) row.getAs("recordCount");
  }
  return rowCount;
 }

 /**
  * Builds a parenthesised AND of one predicate per chunk. Example: an INTEGER chunk id=5 and a
  * VARCHAR chunk region=EU give (`id` = 5 AND `region` = 'EU'), and a null value gives `col` IS
  * NULL.
  */
 public static String getWhereClauseforSegment(Segment segment){
  StringBuilder st = new StringBuilder();
  st.append("(");
  String colName = "";
  String colValue = "";
  for(Chunks chunk : segment.getChunks()){
   String chunkColumnValue = chunk.getValue();
   StringBuilder columnVal = new StringBuilder();
   colName = chunk.getChunkColumn().getName();
   Integer sqlType = chunk.getChunkColumn().getSqlType();
   // Types other than VARCHAR, CHAR, TIMESTAMP and DATE are compared with the value unquoted.
   if (sqlType != Types.VARCHAR && sqlType != Types.CHAR && sqlType != Types.TIMESTAMP && sqlType != Types.DATE) {
    colName = "`" + colName +"`";
    if(chunkColumnValue == null){
     colValue = columnVal.append(" IS NULL ").toString();
    }else {
     colValue = columnVal
             .append(" = ")
             .append(chunkColumnValue).toString();
    }
   }else{
    // Quoted types are escaped with StringEscapeUtils.escapeJavaScript before being wrapped in
    // single quotes.
    String escapedValue = StringEscapeUtils.escapeJavaScript(chunkColumnValue);
    if(chunkColumnValue == null){
     colValue = columnVal.append(" IS NULL ").toString();
    }else {
     colValue = columnVal
             .append(" = ")
             .append("'")
             .append(escapedValue)
             .append("'").toString();
    }
    colName = "`" + colName +"`";
    // When the chunk is extracted from a column with a derive function, the column is wrapped in
    // date_format with the chunk's derive format, so the quoted value is compared against the
    // formatted column.
    if(chunk.getExtractFromCol() && chunk.getDeriveFunction() != null){
     colName = new StringBuilder().append(" date_format(")
             .append(colName).append(", ").append("'")
             .append(chunk.getDeriveFormat()).append("')").toString();
    }
   }
   st.append(colName).append(colValue).append(" AND ");
  }
  // Removes the trailing " AND " (five characters) left after the last chunk.
  st.delete(st.length()-5, st.length());
  st.append(")");
  return st.toString();
 }



 /**
  * Counts only the rows of the target table that match the segment's chunk predicate.
  */
 private long getSegmentRowCount(Segment segment, String schemaName, String tableName){
  spark.sparkContext().setJobDescription("Getting Row Count for Segment");
  String whereClause = getWhereClauseforSegment(segment);
  LOG.info("where condition for rowcount" + whereClause);
  List<Row> resultSet = spark.
          sql("Select count(*) as recordCount from " +
          schemaName + "." + tableName + " where " + whereClause).collectAsList();
  long rowCount = 0L;
  Iterator iterator = resultSet.iterator();
  if (iterator.hasNext()) {
   Row row =  (Row) iterator.next();
   LOG.info(resultSet.toArray());
   rowCount = (long) row.getAs("recordCount");
  }
  LOG.info("segment row count : " + rowCount);
  return rowCount;
 }

 protected void addCrawlSummary(String message){
  ProgressUtil.addToJobSummary(jobId, message);
 }

 public long getRowCount() {
  return rowCount;
 }

 public void setRowCount(long rowCount) {
  this.rowCount = rowCount;
 }

 public long getErrorRecords() {
  return errorRecords;
 }

 public void setErrorRecords(long errorRecords) {
  this.errorRecords = errorRecords;
 }

 /**
  * Returns false only when the written rows are at least the error count and the errors stay below
  * the threshold. Example with threshold 1000: 5000 written and 10 errors passes, 5000 and 1200
  * fails on the limit, and 5 and 10 fails because errors outnumber valid rows. A failure adds the
  * reason to the job summary.
  */
 private boolean isErrorThresholdCrossed(long recordsWrittenInThisJOb, long errorRecordsPerJob, String tableName) {
  long errorThreshold = getErrorThreshold();
  if (recordsWrittenInThisJOb >= errorRecordsPerJob && errorRecordsPerJob < errorThreshold) return false;
  StringBuilder message = new StringBuilder();
  message.append(String.format("Crawl failed for table %s. ", tableName));
  if (recordsWrittenInThisJOb < errorRecordsPerJob) message.append(String.format("The number of error records (%d) has exceeded the number of valid records (%d).", errorRecordsPerJob, recordsWrittenInThisJOb));
  else message.append(String.format("The number of error records (%d) has exceeded the configured error limit (%d).", errorRecordsPerJob, errorThreshold));
  addCrawlSummary(message.toString());
  return true;
 }

 /**
  * Reads a per-table error_record_threshold, falling back to error_record_threshold_default and
  * then to 1000. A non-numeric value makes Long.parseLong throw NumberFormatException.
  */
 protected long getErrorThreshold(){
  return Long.parseLong(ConfigServiceFactory.getConfigService().getString(
          "error_record_threshold",
          ConfigServiceFactory.getConfigService().getString("error_record_threshold_default","1000"),
          ConfigType.ENTITY, "table", tableId));
 }

 /**
  * Merges Spark's Hadoop configuration with the data lake's file-system configuration through
  * CoreHelper. The result is wrapped in Spark's serializable holder so it can be captured in
  * tasks.
  */
 public SerializableConfiguration getSerializableHadoopConf(SparkSession spark){
  return new SerializableConfiguration(
          CoreHelper.getHadoopConf(spark.sparkContext().hadoopConfiguration(), runTimeContext.dataLake().fsConfiguration()));
 }
}
