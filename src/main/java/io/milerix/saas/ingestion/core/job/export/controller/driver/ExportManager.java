/*
 * Serves as the process entry point for a source export: it parses arguments, starts a heartbeat,
 * loads the job and its metastore tables, loads runtime-specific jars and hands off to
 * ExportExecutor. Any exception marks every table of the job as failed, adds the message to the
 * job summary and is rethrown wrapped in IWException. The heartbeat is shut down in finally.
 */
package io.milerix.saas.ingestion.core.job.export.controller.driver;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.HeartBeatJob;
import io.milerix.saas.ingestion.commons.utils.IngestionPreJobHook;
import io.milerix.saas.ingestion.core.job.arguments.driver.JobArguments;
import io.milerix.saas.ingestion.core.job.export.utils.ExportHelper;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ExportManager {
    public static final Logger LOG = Logger.getLogger(ExportManager.class);
    /**
     * Static so that main and getTableListFromJobJson share it; it must be loaded before
     * getTableListFromJobJson is called.
     */
    private static Job job;
    private static List<Table> tablesFromMetaStore;
    private List<Job.Params.Table> tablesFromJob;
    private List<JSONObject> failedTables = new ArrayList<>();

    public static void main(String[] args) {
        HeartBeatJob heartBeatJob = null;
        JobArguments ja = null;
        List<JSONObject> tableListFromJobJson = new ArrayList<>();
        try {
            IngestionPreJobHook.configureLoggerForIngestion();
            ja = new JobArguments(args);
            heartBeatJob = new HeartBeatJob(ja.getJobId());
            heartBeatJob.init();
            JobDAOImpl jobDAOImpl = new JobDAOImpl();
            job = jobDAOImpl.getJob(ja.getJobId());
            tablesFromMetaStore = ExportHelper.getTablesFromMetastore(job.getParams().getTables());
            // Built before the riskier steps so the catch can mark every job table as failed; if
            // an exception comes earlier, the list is still empty and no table is marked.
            tableListFromJobJson = getTableListFromJobJson();
            String runtimeBasePath = JobDispatcherCommonsUtil.getRuntimeVersionBasePath(ja.getJobId(), EntityType.source);
            ExportHelper.loadRuntimeSpecificJars(tablesFromMetaStore, runtimeBasePath);
            ExportExecutor exportExecutor = new ExportExecutor(job, tablesFromMetaStore);
            exportExecutor.execute();
        } catch (Exception e) {
            // ja stays null when argument parsing fails, leaving no job id to report against.
            if (ja != null)
                ProgressUtil.updateFailedTableObjects(tableListFromJobJson, ja.getJobId());
            LOG.error(e);
            if (ja != null)
                ProgressUtil.addToJobSummary(ja.getJobId(), e.getMessage());
            if (heartBeatJob != null)
                heartBeatJob.shutdown();
            // Rethrowing makes the process end with an error instead of returning normally.
            throw new IWException("Job Failed with the following reason", e);
        } finally {
            if (heartBeatJob != null)
                heartBeatJob.shutdown();
        }
    }

    /**
     * Converts each job table id into the Mongo id object form that the failed-table updates use.
     */
    public static List<JSONObject> getTableListFromJobJson() {
        List<JSONObject> tableListFromJob = new ArrayList<>();
        List<Job.Params.Table> tables = job.getParams().getTables();
        for (Job.Params.Table table : tables) {
            tableListFromJob.add(DAOHelper.getMongoIdObject(table.getId()));
        }
        return tableListFromJob;
    }
}
