/*
 * Entry point for a merge job process: it parses the job arguments, starts a heartbeat for the job
 * id, loads the job and its metastore tables and runs an AbstractSourceMerger over them. The job
 * is held in a static field that getTableListFromJobJson reads, so it must be loaded first. Any
 * exception marks the job's tables as failed, is added to the job summary and is rethrown wrapped
 * in IWException.
 */
package io.milerix.saas.ingestion.core.job.merge.controller.driver;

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

public class MergeManager {

    public static final Logger LOG = Logger.getLogger(MergeManager.class);
    private static Job job;
    private static List<Table> tablesFromMetaStore;
    private List<Job.Params.Table> tablesFromJob;
    private List<JSONObject> failedTables = new ArrayList<>();

    public static void main(String[] args) {
        HeartBeatJob heartBeatJob = null;
        JobArguments ja = null;
        List<JSONObject> tableListFromJobJson = new ArrayList<>();
        try{
            IngestionPreJobHook.configureLoggerForIngestion();
            ja = new JobArguments(args);
            heartBeatJob = new HeartBeatJob(ja.getJobId());
            heartBeatJob.init();

            JobDAOImpl jobDAOImpl = new JobDAOImpl();
            job = jobDAOImpl.getJob(ja.getJobId());
            tablesFromMetaStore = ExportHelper.getTablesFromMetastore(job.getParams().getTables());

            // Built before the merger runs so the catch block can mark every job table failed; if
            // the failure comes earlier the list is still empty and nothing is marked.
            tableListFromJobJson = getTableListFromJobJson();
            AbstractSourceMerger merger = new AbstractSourceMerger(job, tablesFromMetaStore);
            merger.execute();
        }catch(Exception e){
            if(ja != null){
                ProgressUtil.updateFailedTableObjects(tableListFromJobJson, ja.getJobId());
            }
            LOG.error(e);
            if(ja != null){
                ProgressUtil.addToJobSummary(ja.getJobId(), e.getMessage());
            }
            if(heartBeatJob != null){
                heartBeatJob.shutdown();
            }
            throw new IWException("Job Failed with the following reason", e);
        }finally{
            if(heartBeatJob != null) {
                heartBeatJob.shutdown();
            }
        }
    }

    /**
     * Turns each job table id into a Mongo id object, the form updateFailedTableObjects takes;
     * main must have set job first.
     */
    public static List<JSONObject> getTableListFromJobJson() {
        List<JSONObject> tableListFromJob = new ArrayList<>();
        List<Job.Params.Table> tables = job.getParams().getTables();
        for(Job.Params.Table table : tables){
            tableListFromJob.add(DAOHelper.getMongoIdObject(table.getId()));
        }
        return tableListFromJob;
    }

}
