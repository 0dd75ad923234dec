/*
 * Purges an ingestion job's target: either the listed tables or a whole source. execute loads the
 * job record named by the jobId param, reads its purgeMetaData flag and hands off to deleteEntity.
 * The table path does the following for each table: runs DROP statements through Spark with
 * retries, deletes the target path in the data lake, disables the table's merge schedule, resets
 * stored table metadata and clears its catalog entry. The source path deletes the target paths of
 * the job's tables and of the source, deletes source records when purgeMetaData is set, then
 * disables schedules. Job progress, status and summary are written through ProgressUtil under the
 * job id. The job and purgeMetaData fields are set only in execute, so the delete methods depend
 * on execute having run first.
 */
package io.milerix.saas.ingestion.core.job.purge;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.notification.NotificationSender;
import io.milerix.saas.ingestion.commons.services.schedular.SchedulerServiceImpl;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.retryTaskRunner.RetryingTaskRunner;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.EntityConfigDAOImpl;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.MetricsTableIngestionDAOImpl;
import io.milerix.saas.ingestion.dao.impl.PendingCDCDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableChunkDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableGroupDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;
import io.milerix.saas.ingestion.pojo.PendingCDC;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TableGroup;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class InteractivePurge extends AbstractInteractiveJob {

    public static Logger LOG = Logger.getLogger(InteractivePurge.class);
    /**
     * When true, deleteSource also removes the source's stored records, and the Governor
     * completion calls for tables are skipped.
     */
    private boolean purgeMetaData;
    /**
     * Loaded in execute and read by nearly every delete method; until execute sets it, those
     * methods fail on a null job.
     */
    private Job job;

    @Override
    public void execute(Context context, IWConfiguration iwConfiguration) {
        // Only ParseException is caught here; an IWException from deleteEntity propagates, so
        // markJobEnd is then never called.
        try {
            markJobStart();
            JSONObject params = getParams(iwConfiguration);
            setGenericConfiguration(params);
            // Must be set before deleteEntity, because the Spark session and the data lake file
            // system used for deletion both come from this context.
            this.runTimeContext = (RunTimeContext) context;
            String jobId = (String) params.get("jobId");
            this.job = new JobDAOImpl().getJob(jobId);
            this.purgeMetaData = this.job.getParams().getPurgeMetaData();
            deleteEntity();
            markJobEnd();
        } catch (ParseException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    /**
     * Dispatches on the job record. A non-empty sub-entity type means a table purge and must be
     * "table" (any case), or the call fails. Otherwise only entity type "source" does anything,
     * and other entity types return without work. Every failure, including a false result being
     * ignored, ends as an IWException here or is reported through progress.
     */
    public void deleteEntity() {
        try {
            if(StringUtils.isNotEmpty(this.job.getSubEntityType())) {
                if(!this.job.getSubEntityType().equalsIgnoreCase("table")) {
                    throw new UnsupportedOperationException(String.format("Unsupported entity type %s", this.entityType));
                }
                deleteTables();
            }else if(job.getEntityType().equals(EntityType.source.toString())) {
                deleteSource(job.getEntityId());
            }
        } catch (Exception e) {
            LOG.error("Exception while deleting entity", e);
            throw new IWException(e);
        }
    }

    /**
     * Returns true only if every table's deleteTable returned true and none threw. An empty or
     * null table list counts as success and marks the job completed at 100 percent.
     */
    private Boolean deleteTables() {
        Boolean anyTableFailed = false;
        List<Table> tablesList = DAOHelper.getTablesFromJobTables(this.job.getParams().getTables());
        if (tablesList == null || tablesList.size() == 0) {
            LOG.info("No tables to delete");
            ProgressUtil.updateProgress(this.job.getId(), 100.0);
            ProgressUtil.updateStatus(this.job.getId(), "completed");
            return true;
        }
        // Each table's share of the progress bar, e.g. 4 tables give 25.0 each.
        double progressFactor = 100.0 / tablesList.size();
        ProgressUtil.updateProgress(this.job.getId(), 0.0);
        ProgressUtil.updateStatus(this.job.getId(), "running");
        for (Table metastoreTable : tablesList) {
            try {
                Boolean status = deleteTable(metastoreTable);
                if (!status) {
                    anyTableFailed = true;
                } else {
                    ProgressUtil.addToJobSummary(job.getId(), "Deleted " + metastoreTable.getTableName() + " table");
                }
            } catch (Exception e) {
                LOG.error("Delete job for table with tableId = " + metastoreTable.getId() + " failed with error : ", e);
                anyTableFailed = true;
                // Status may be set to failed mid-loop, but the final status is decided after all
                // tables are tried, so one bad table does not stop the rest.
                ProgressUtil.updateStatus(this.job.getId(), "failed");
            } finally {
                // Runs in finally so a failed table still reports its share of progress.
                ProgressUtil.updateProgress(this.job.getId(), progressFactor, true);
            }
        }
        if (!anyTableFailed) {
            ProgressUtil.updateStatus(this.job.getId(), "completed");
        } else {
            ProgressUtil.updateStatus(this.job.getId(), "failed");
        }
        return !anyTableFailed;
    }

    /**
     * The base path is resolved to a full scheme-qualified path before deletion. Any failure is
     * rethrown unchecked, which deleteTable turns into a failed table.
     */
    protected void deleteTableData(Table table) {
        try {
            LOG.info("Deleting data from storage");
            String targetPath = CoreHelper.getSchemeAppendedPath(this.runTimeContext, table.getTargetBasePath());
            LOG.info("Deleting data from path : " + targetPath);
            this.runTimeContext.dataLake().fs().delete(targetPath);
        } catch (Exception e) {
            throw new RuntimeException("Error while deleting table path contents ", e);
        }
    }

    /**
     * Statements come in a fixed order: main table, merged table if named, the _history table, one
     * per pending CDC table, then the _error table. Example: schema s, table t, no merged name and
     * one pending CDC table p give `s`.`t`, `s`.`t_history`, `s`.`p`, `s`.`t_error`.
     */
    public List<String> getDropMetastoreTableStmts(Table tablesObj) {
        List<String> stmts = Lists.newArrayList();
        try {
            Preconditions.checkNotNull(tablesObj, "tablesObj is null");
            String tabledbName = tablesObj.getConfiguration().getTargetSchemaName();
            Preconditions.checkNotNull(tabledbName, "tabledb is null");
            String tableName = tablesObj.getConfiguration().getTargetTableName();
            Preconditions.checkNotNull(tableName, "tableName is null");
            stmts.add("DROP TABLE IF EXISTS `" + tabledbName +  "`.`" + tableName + "`");
            String mergedTableName = tablesObj.getConfiguration().getMergedTargetTableName();
            if(StringUtils.isNotEmpty(mergedTableName))
                stmts.add("DROP TABLE IF EXISTS `" + tabledbName +  "`.`" + mergedTableName + "`");

            // drop history table
            stmts.add("DROP TABLE IF EXISTS `" + tabledbName +  "`.`" + tableName+"_history"  + "`");

            List<String> pendingCDCTableNames = new PendingCDCDAOImpl().getPendingCDCs(tablesObj.getId())
                    .stream()
                    .map(PendingCDC::getTableName)
                    .collect(Collectors.toList());
            for(String pendingCDCTableName : pendingCDCTableNames) {
                stmts.add("DROP TABLE IF EXISTS `" + tabledbName +  "`.`" + pendingCDCTableName + "`");
            }
            stmts.add("DROP TABLE IF EXISTS `" + tabledbName +  "`.`" + tableName+"_error"  + "`");
        } catch (Throwable ex) {
            LOG.error("Error during metastore table deletion", ex);
        }
        return stmts;
    }

    /**
     * Reloads the table by id rather than using the caller's object. The segment flag cleared in
     * deleteSegmentDataMongo is saved only because updateTable runs after it on this same
     * instance.
     */
    private void cleanTableInfo(String tableId) {
        try {
            TableDAOImpl tableDAO = new TableDAOImpl();
            Table table = tableDAO.getTable(tableId);
            deleteSegmentDataMongo(table);

            //Reset info
            table.setRowCount(0L);
            table.setFullLoadPerformed(false);
            table.setLastIngestedCdcValue(null);
            table.setMaxLogSequenceNumber(0);
            table.setLastExportedWatermark(null);
            table.setPrevExportConfiguration(null);
            table.setExported(false);
            // Persists the reset counters, watermarks and export state so a later load starts from
            // scratch. Any failure is rethrown as IWException and fails the table.
            tableDAO.updateTable(table);
        } catch (Exception e) {
            LOG.info("Error while clearing table information", e);
            throw new IWException(e);
        }
    }

    /**
     * Deletes the table's segment records by id but changes the crawled flag only in memory; the
     * caller must save the table for the flag to stick.
     */
    public static void deleteSegmentDataMongo(Table table) {
        LOG.info("Deleting table segments Mongo");
        TableChunkDAOImpl tableChunkDAO = new TableChunkDAOImpl();
        tableChunkDAO.deleteTableSegment(table.getId());
        LOG.info("Setting is_table_segments_meta_crawled false");
        table.setTableSegmentsMetaCrawled(false);
    }

    /**
     * Writes one metrics row for a purged table, using the job's stored start and end times and
     * status. Fetched and target totals are forced to 0, and rowsDeleted is taken as given. Any
     * error is only logged, so metrics never affect the purge result.
     */
    public void updateDeletedRecords(Long rowsDeleted, Table table, String jobId) {
        try {
            Job job = new JobDAOImpl().getJob(jobId);
            MetricsTableIngestion mti = new MetricsTableIngestion();
            mti.setJobStartTime(Long.valueOf(job.getBuildStartedAt()));
            mti.setDate(new Date());
            mti.setRecordsDeleted(rowsDeleted);
            mti.setNumberOfRowsFetched(0L);
            mti.setJobType(job.getJobType().toUpperCase());
            mti.setTotalRecordsInTarget(0L);
            mti.setIngestStatus(true);
            mti.setJobId(jobId);
            mti.setTableId(table.getId());
            mti.setSourceId(table.getSourceId());
            mti.setJobStatus(fetchStatus(job.getStatus()));
            mti.setJobEndTime(Long.valueOf(job.getBuildEndedAt()));
            MetricsTableIngestionDAOImpl metricsTableIngestionDAO = new MetricsTableIngestionDAOImpl();
            metricsTableIngestionDAO.insertMetricsTableIngestion(mti);
        } catch (Exception e) {
            LOG.error("Couldn't insert metrics. Error : ", e);
        }
    }

    /**
     * Only the exact status "completed" maps to SUCCEEDED; any other value, including "running",
     * maps to FAILED.
     */
    private String fetchStatus(String status) {
        if (status.equals("completed")) {
            return "SUCCEEDED";
        } else {
            return "FAILED";
        }
    }

    /**
     * Catches Throwable, so it reports failure by returning false and tells Governor of the
     * failure instead of throwing. Drop statement errors are absorbed inside executeDropStmts and
     * do not fail the table. Errors from deleting data, resetting table info or clearing the
     * catalog do fail it.
     */
    protected boolean deleteTable(Table table) throws Exception {
        boolean status = false;
        String tableName = table.getTableName();
        String tableId = table.getId();
        try {
            String formattedLogMsg = CoreHelper.formatLogMessage("Deleting table {}", Arrays.asList(tableId), Table.class);
            LOG.info(formattedLogMsg);
            ProgressUtil.addToJobSummary(this.job.getId(), formattedLogMsg);
            List<String> stmts = getDropMetastoreTableStmts(table);
            LOG.info("Dropping metastore table with statement : " + stmts);
            SparkSession sparkSession = this.runTimeContext.engine().iwSparkSessionInstance().sparkSession();
            executeDropStmts(table.getTableName(), stmts, sparkSession);
            deleteTableData(table);
            deleteTableScheduledJobs(tableId);
            cleanTableInfo(tableId);
            CoreHelper.clearMongoCatalogTable(tableId);
            // With purgeMetaData set, no completion call is made for the table here.
            if(!this.purgeMetaData) {
                Governor.tableDeleteDataCompleted(this.job.getId(), tableId);
                LOG.info(tableName + " status is changed");
            }
            status = true;
        } catch (Throwable ex) {
            LOG.error("Error while deleting Table: ", ex);
            String jobType = this.job.getJobType();
            Governor.tableDeleteDataFailed(this.job.getId(), tableId, jobType);
        }
        return status;
    }

    /**
     * Retry count and base sleep come from config, defaulting to 5 and 2. Each retry reruns the
     * whole batch; already dropped tables do not fail because every statement uses IF EXISTS. A
     * final failure is logged and noted in the job summary but not rethrown.
     */
    private void executeDropStmts(String tname, List<String> stmts, SparkSession sparkSession) {
        try {
            ProgressUtil.addToJobSummary(this.job.getId(), "Dropping metastore tables (error tables, history tables and pending cdc tables if any)");
            RetryingTaskRunner runner = new RetryingTaskRunner(
                    ConfigServiceFactory.getConfigService()
                            .getInteger("purge_retries_num_attempts", 5),
                    ConfigServiceFactory.getConfigService()
                            .getInteger("purge_retries_base_sleep_interval", 2)
            );
            runner.runWithRetries(() -> {
                for(String stmt : stmts) {
                    sparkSession.sql(stmt);
                }
                return true;
            });
        } catch (Exception e) {
            LOG.error(e);
            LOG.error("Error while dropping metastore tables for : " + tname);
            ProgressUtil.addToJobSummary(this.job.getId(), "Could not drop metastore tables for : " + tname);
        }
    }

    /**
     * Sources of type rdbms with sub-type hive skip file deletion entirely and report success.
     * Otherwise each job table with a target path is deleted, then the source's own path. Any
     * error becomes an IWException that sends deleteSource into its failure branch.
     */
    protected boolean deleteSourceTarget(Source source) {
        LOG.info("Deleting metastore files");
        try {
            String sourceType = source.getSourceType();
            String sourceSubType = source.getSourceSubType();
            if (sourceType.equalsIgnoreCase("rdbms") && sourceSubType.equalsIgnoreCase("hive")) {
                return true;
            }
            List<Table> tablesList = DAOHelper.getTablesFromJobTables(this.job.getParams().getTables());
            if (tablesList != null && tablesList.size() != 0) {
                for (Table jobTable : tablesList) {
                    if (jobTable.getTargetBasePath() != null) {
                        String path = CoreHelper.getSchemeAppendedPath(this.runTimeContext, jobTable.getTargetBasePath());
                        LOG.info("Deleting metastore path : {}" + path);
                        this.runTimeContext.dataLake().fs().delete(path);
                    }
                }
            }
            if (source.getTargetBasePath() != null) {
                this.runTimeContext.dataLake().fs().delete(CoreHelper.getSchemeAppendedPath(this.runTimeContext, source.getTargetBasePath()));
            }
            return true;
        } catch (Exception ex) {
            LOG.error("Error while deleting metastore files", ex);
            throw new IWException(ex);
        }
    }

    /**
     * Removes the source's entity configs, its tables, the source record and then its table-group
     * entries, in that order.
     */
    protected boolean deleteSourceMongo(Source source) {
        LOG.info("Deleting source Mongo");
        EntityConfigDAOImpl entityConfigDAO = new EntityConfigDAOImpl();
        entityConfigDAO.deleteEntityConfigForSource(source.getId());
        DAOHelper daoHelper = new DAOHelper();
        daoHelper.deleteTablesForSource(source);
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        sourceDAO.deleteSource(source);
        LOG.info("Deleting tables mongo in the source");
        daoHelper = new DAOHelper();
        daoHelper.deleteFromTableGroupsCollection(source);
        return true;
    }

    /**
     * The flag is read from should_send_notifications, falling back to
     * should_send_notifications_default and then "true". Boolean.valueOf treats any text other
     * than "true" (any case) as false. Send errors are only logged, so a notification never
     * changes the purge result.
     */
    private void sendNotification(boolean success, Source source) {
        try {
            String shouldSendNotifications = ConfigServiceFactory.getConfigService().getString("should_send_notifications",
                    ConfigServiceFactory.getConfigService().getString("should_send_notifications_default", "true"));
            if(Boolean.valueOf(shouldSendNotifications)) {
                NotificationSender notificationSender = NotificationSender.getInstance();
                notificationSender.sendDeleteSourceNotification(source, job, success);
            }
        } catch (Exception ex) {
            LOG.info("Send notification failed with : ", ex);
        }
    }

    /**
     * The source lookup and table id list sit outside the try, so a missing source propagates to
     * deleteEntity instead of reaching the failure branch.
     */
    protected boolean deleteSource(String sourceId) {
        Source source = new SourceDAOImpl().getSource(sourceId);
        String sourceName = source.getName();
        List<String> tableIds = source.getTables();
        try {
            String formattedLogMsg = CoreHelper.formatLogMessage("Deleting source {}", Arrays.asList(sourceId), Source.class);
            LOG.info(formattedLogMsg);
            ProgressUtil.addToJobSummary(this.job.getId(), formattedLogMsg);
            ProgressUtil.updateStatus(this.job.getId(), "running");
            ProgressUtil.updateProgress(this.job.getId(), 0.0);
            deleteSourceTarget(source);
            if(this.purgeMetaData)
                deleteSourceMongo(source);
            deleteSourceScheduledJobs(source);
            // The entity type string must match an EntityType constant exactly, or valueOf throws
            // and the failure branch runs.
            if (Enum.valueOf(EntityType.class, job.getEntityType()).equals(EntityType.source)) {
                ProgressUtil.updateStatus(this.job.getId(), "completed");
                ProgressUtil.updateProgress(this.job.getId(), 100.0);
            }
            if(!this.purgeMetaData) {
                for (String tableId : tableIds) {
                    Governor.tableDeleteDataCompleted(this.job.getId(), tableId);
                }
            }
            ProgressUtil.addToJobSummary(this.job.getId(), "Successfully deleted source " + sourceName);
            sendNotification(true, source);
            return true;
        } catch (Exception e) {
            LOG.error("Error while deleting source: ", e);
            ProgressUtil.updateStatus(this.job.getId(), "failed");
            // A failed source purge is left at 50 percent progress with status failed.
            ProgressUtil.updateProgress(this.job.getId(), 50.0);
            TableDAOImpl tableDAO = new TableDAOImpl();
            for (String tableId : tableIds) {
                Table table = tableDAO.getTable(tableId);
                String tableState = table.getState();
                // Only tables still in state "deleting" are reported as failed; tables in any
                // other state are left as they are.
                if (tableState != null && tableState.equalsIgnoreCase("deleting")) {
                    Governor.tableDeleteDataFailed(this.job.getId(), tableId, this.job.getJobType());
                }
            }
            sendNotification(false, source);
            return false;
        }
    }

    /**
     * Disables the four schedules keyed by these prefixes plus the table group id. Each call logs
     * its own failure and never throws.
     */
    protected boolean deleteTableGroupScheduledJobs(String tableGroupIdStr) {
        LOG.info("Schedule :deleting scheduled jobs");
        deleteScheduledJob("source_cdc:" + tableGroupIdStr);
        deleteScheduledJob("source_merge:" + tableGroupIdStr);
        deleteScheduledJob("source_truncate_reload:" + tableGroupIdStr);
        deleteScheduledJob("source_all:" + tableGroupIdStr);
        return true;
    }

    protected boolean deleteTableScheduledJobs(String tableId) {
        LOG.info("Schedule :deleting scheduled jobs");
        //If merge is not set up, a failed delete is only logged
        deleteScheduledJob("source_table_merge:" + tableId);
        return true;
    }

    /**
     * Does not delete anything directly: it submits a request that sets the schedule's status to
     * disabled. A missing "result" in the response is logged as failure, and exceptions are only
     * logged, so callers always continue.
     */
    public void deleteScheduledJob(String scheduleId) {
        try {
            LOG.info(String.format("Deleting scheduled jobs: {%s}", scheduleId));
            JSONObject payload = new JSONObject();
            payload.put("schedule_status", "disabled");
            payload.put("schedule_id",scheduleId);
            SchedulerServiceImpl schedulerService = SchedulerServiceImpl.getInstance();
            JSONObject response = schedulerService.submit(payload);
            String result = (String) response.get("result");
            if(result == null) {
                LOG.error(String.format("Failed to delete schedule: {%s}", scheduleId));
                return;
            }
            LOG.info(String.format("Successfully deleted schedule: {%s}", scheduleId));
        } catch (Exception ex)  {
            LOG.error("Failed to delete scheduled job. ", ex);
        }
    }

    /**
     * Covers the schedules of every table group of the source, the merge schedule of every source
     * table and the source's data-expiry schedule.
     */
    protected boolean deleteSourceScheduledJobs(Source source) {
        LOG.info("Schedule :deleting scheduled jobs");
        TableGroupDAOImpl tableGroupDAO = new TableGroupDAOImpl();
        List<TableGroup> tableGroups = tableGroupDAO.getTableGroupsOfSource(source.getId());
        for(TableGroup tableGroup : tableGroups) {
            deleteTableGroupScheduledJobs(tableGroup.getId());
        }
        for(String tableId : source.getTables()) {
            deleteTableScheduledJobs(tableId);
        }
        deleteScheduledJob("data-expiry:" + source.getId());
        return true;
    }
}
