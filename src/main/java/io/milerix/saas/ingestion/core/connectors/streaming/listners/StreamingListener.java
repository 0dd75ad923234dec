/*
 * Follows a Spark structured streaming query and, after each micro-batch, updates running totals,
 * creates the target table if it is absent, and every N batches runs a merge job under a table
 * lock. It then saves streaming progress and stops the query when the batch's error rate exceeds
 * the threshold. The per-batch error count comes from a shared LongAccumulator that
 * onQueryProgress reads and then resets, so each progress event sees only its own batch's errors.
 * Totals and the success flag live in this object and are exposed through the getters.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.listners;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.core.connectors.streaming.utils.StreamingUtils;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.controller.cluster.ClusterJobRunner;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;
import io.milerix.saas.ingestion.core.job.utils.datawriter.DataWriteUtil;
import io.milerix.saas.ingestion.core.job.utils.datawriter.DataWriter;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Application;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.StreamingQueryListener;
import org.apache.spark.util.LongAccumulator;

public class StreamingListener extends StreamingQueryListener {

    public static final Logger LOG = Logger.getLogger(StreamingListener.class);
    public static final ConfigService configService = ConfigServiceFactory.getConfigService();

    TableOptions tableOptions;
    CrawlOptions crawlOptions;
    SparkSession spark;
    /**
     * Holds one batch's error count at a time, because onQueryProgress reads it several times and
     * resets it at the end of each event.
     */
    LongAccumulator errorCount;
    DataWriter writer;
    String tableId;
    String jobId;
    long totalRecordsProcessed = 0l;
    long totalErrorRecords = 0l ;
    long numberOfBatchesTriggered = 0l;
    long totalSuccessfulRecords; // totalRecordsProcessed - totalErrorRecords
    long totalMergeJobsRan = 0l;
    /**
     * Only checkErrorThreshold changes this, setting it to false when it stops the query; nothing
     * sets it back to true.
     */
    boolean success = true;
    RunTimeContext runTimeContext;
    /**
     * A percentage, compared against the batch's error rate computed with integer division.
     */
    long errorThreshold;
    JobArguments jobArguments;
    /**
     * Read once in the constructor, so a later change to the table configuration does not turn
     * merging on or off for this listener.
     */
    Boolean configuredForMergeBasedOnMicrobatch;


    /**
     * Used when the per-table setting is absent; with 10, optimize queries run on batch ids 0, 10,
     * 20 and so on.
     */
    public static final Integer KAFKA_OPTIMIZE_QUERY_BATCH_INTERVAL_DEFAULT =
            configService.getInteger("kafka_optimize_query_batch_interval_default", 10);


    public StreamingListener(JobArguments jobArguments, SparkSession spark, LongAccumulator errorCount
            ,long errorThreshold) {
        this.jobArguments = jobArguments;
        this.tableOptions = jobArguments.getTableOptions();
        this.crawlOptions = this.tableOptions.getCrawlOptions();
        this.spark = spark;
        this.runTimeContext = jobArguments.getRunTimeContext();
        this.errorCount = errorCount;
        this.writer = new DataWriter(crawlOptions, this.spark, this.runTimeContext);
        this.tableId = tableOptions.getTableId();
        this.jobId = tableOptions.getJobId();
        this.errorThreshold = errorThreshold;
        this.configuredForMergeBasedOnMicrobatch = StreamingUtils.isConfiguredForMergeBasedOnMicrobatch(
                jobArguments.getTableFromMetaStore().getConfiguration());
    }

    @Override
    public void onQueryStarted(QueryStartedEvent queryStarted) {
        LOG.info("Query started: " + queryStarted.id());
    }

    @Override
    public void onQueryTerminated(QueryTerminatedEvent queryTerminated) {
        LOG.info("Query terminated: " + queryTerminated.id());
    }

    @Override
    public void onQueryProgress(QueryProgressEvent queryProgress) {
        // Only the first source's end offset is logged, so the sources array must be non-empty
        // here.
        LOG.info("Query made progress: " + queryProgress.progress().sources()[0].endOffset());
        LOG.info("Number of input rows "+ queryProgress.progress().numInputRows());
        LOG.info("Timestamp of batch" + queryProgress.progress().timestamp());
        LOG.info("BatchId "+queryProgress.progress().batchId());
        LOG.info("Total error records " + errorCount.value());
        // Totals add up across batches: input rows are added as given, errors add this batch's
        // accumulator value, and successful records are the difference, e.g. 1000 rows with 30
        // errors so far gives 970.
        this.totalRecordsProcessed = this.totalRecordsProcessed + queryProgress.progress().numInputRows();
        this.totalErrorRecords = this.totalErrorRecords + errorCount.value();
        this.totalSuccessfulRecords = totalRecordsProcessed - totalErrorRecords;
        this.numberOfBatchesTriggered ++; // Increment number of batches triggered.
        // The merge count is updated before progress is saved so the saved total includes it, and
        // the accumulator is reset only after the threshold check has read this batch's value.
        createTargetTable(queryProgress);
        boolean mergeJobRanSuccessfully = runMergeIfNeeded();
        if(mergeJobRanSuccessfully)
            this.totalMergeJobsRan++;
        updateStreamingProgress(queryProgress);
        checkErrorThreshold(queryProgress.progress().numInputRows(), errorCount.value(), errorThreshold,queryProgress);
        errorCount.reset();

    }


    /**
     * runs merge job if configured in the table configuration upon certain number of microbatches have been executed..
     * if number of batches before merging is 24, then that means that every 24 batches, merging will happen.
     * @return boolean if merge ran successfully in this batch
     */
    private boolean runMergeIfNeeded(){

        if(configuredForMergeBasedOnMicrobatch){ // check if the table is configured to run merge

            Long batchThreshold = jobArguments.getTableFromMetaStore().getConfiguration().
                    getNumberOfBatchesBeforeMerge();
            LOG.debug("number of batches before starting merge = "+batchThreshold.toString() );
            // The counter is this listener's own, starting at 1 on the first event, not the Spark
            // batch id; the threshold must be non-null and non-zero or the unboxing or modulo
            // throws.
            if(this.numberOfBatchesTriggered % batchThreshold == 0){

                if(canRunMergeForTable()){
                    try{
                        // The lock is taken only after canMergeDelta reports it free, and the
                        // finally block releases it whether the merge succeeds, fails or throws.
                        Governor.tableMergeDelta(jobId,tableId); // LOCK TABLE
                        // Gives runMergeJob the table as currently stored rather than the copy
                        // loaded when the listener was built.
                        refreshTableFromMetaStore();
                        DistJobStatus mergeStatus = ClusterJobRunner.runMergeJob(jobArguments);
                        // Any status other than FAILED counts as a merge that ran; FAILED falls
                        // through to the summary note and returns false.
                        if(!mergeStatus.equals(DistJobStatus.FAILED))
                            return true;
                        ProgressUtil.addToJobSummary(jobId, "Async Merge Failed");
                    } catch (Exception ex){
                        ex.printStackTrace();
                        LOG.error(ex.getMessage());
                        ProgressUtil.addToJobSummary(jobId, "Async Merge Failed");
                    } finally {
                        Governor.tableMergeDeltaCompleted(tableOptions.getJobId(), tableOptions.getTableId());
                    }
                }
                else {
                    ProgressUtil.addToJobSummary(jobId, "Skipping merge since we could not take lock on table");
                }
            }

        }
        return false;
    }

    /**
     * refreshes the table object from metastore
     */
    private void refreshTableFromMetaStore() {
       TableDAOImpl tableDAO = new TableDAOImpl();
       Table table = tableDAO.getTable(jobArguments.getTableId());
       jobArguments.setTableFromMetaStore(table);
    }

    /**
     * returns true if the table is lockable, else returns false
     * @return whether merge can run for the table
     */
    private boolean canRunMergeForTable(){
        try{
            // Any exception from the check is logged and treated as not lockable, so the caller
            // skips the merge and notes it in the job summary.
            return Governor.canMergeDelta(jobId,tableId);
        }
        catch (Exception e){
            LOG.info(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }


    private void checkErrorThreshold(long numInputRows, long errorCount, long errorThreshold,
                                     QueryProgressEvent queryProgress) {
        // Uses this batch's numbers only: with 200 input rows, 15 errors and a threshold of 5,
        // 15*100/200 truncates to 7, which exceeds 5 and stops the query; an empty batch never
        // trips the check.
        if(numInputRows > 0 && ( (errorCount * 100) / numInputRows) > errorThreshold) {
            String msg = "Error threshold reached. Input records: " + numInputRows + ", Error records: " + errorCount + ", Error threshold: " + errorThreshold;
            LOG.info(msg);
            success = false;
            try {
                // A failure to stop is rethrown out of onQueryProgress, which also skips the
                // accumulator reset there.
                spark.streams().get(queryProgress.progress().id()).stop();
            } catch (Exception e) {
                LOG.error("Error while stopping streaming job." + e.getMessage());
                throw new IWException("Error while stopping streaming job", e);
            }
        }
    }

    /**
     * Stores cumulative totals, not per-batch numbers. A failure to save resets the accumulator and
     * is rethrown, which skips the threshold check for this batch.
     */
    private void updateStreamingProgress(QueryProgressEvent queryProgress) {
        try {
            Application.StreamingDetails streamingDetails =
                    new Application().new StreamingDetails();
            // The fetched count saved here is successful records, not all input rows.
            streamingDetails.setNumberOfRecordsFetched(totalSuccessfulRecords);
            streamingDetails.setNumberOfErrorRecords(totalErrorRecords);
            streamingDetails.setNumberOfBatchesRan(numberOfBatchesTriggered);
            streamingDetails.setLastBatchRunTime(queryProgress.progress().timestamp());
            streamingDetails.setTotalMergeJobsRan(totalMergeJobsRan);
            CrawlJobProgressUtil.updateStreamingDetails(tableId,jobId,streamingDetails);
        } catch (Exception e) {
            LOG.error("Error while saving streaming progress." + e.getMessage());
            errorCount.reset();
            throw new IWException("Error while saving streaming progress", e);
        }
    }

    /**
     * creates target table if not exists
     * @param queryProgress
     */
    private void createTargetTable(QueryProgressEvent queryProgress) {
        try {
            List<String> partitionColumns = DataWriteUtil.getPartitionColumns(crawlOptions.getPartitionKeys(),
                    crawlOptions.isPartitionedTable(), false);
           int optimize_query_batch_interval = configService.getInteger("kafka_optimize_query_batch_interval",
                   KAFKA_OPTIMIZE_QUERY_BATCH_INTERVAL_DEFAULT, ConfigType.ENTITY, "table",
                   tableId);
            // With an interval of 10, batch ids 0, 10 and 20 set the optimize flag and the rest do
            // not; an interval of 0 makes the modulo throw, which the catch below only logs.
            boolean runOptimizeQueries =
                    (queryProgress.progress().batchId() % optimize_query_batch_interval) == 0;
            writer.createTable(crawlOptions.getStorageFormat(), crawlOptions.getTargetSchemaName(),
                    crawlOptions.getTargetTableName(), crawlOptions.getTargetPath(), crawlOptions.getSchema(),
                    partitionColumns, runOptimizeQueries, crawlOptions.isCreateHiveCompatibleTable());
        } catch (Exception e) {
            // Failures are logged and swallowed, so the batch still goes on to merging and saving
            // progress when the table could not be created.
            LOG.error(e.getMessage());
        }
    }

    public long getNumberOfBatchesTriggered() {
        return numberOfBatchesTriggered;
    }

    public long getTotalSuccessfulRecords() {
        return totalSuccessfulRecords;
    }

    public long getTotalErrorRecords() {
        return totalErrorRecords;
    }

    public boolean isSuccess() {
        return success;
    }
}
