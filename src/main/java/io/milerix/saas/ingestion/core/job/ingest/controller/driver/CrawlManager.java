/*
 * Driver entry point for a crawl job. It loads the job by its id, marks the job's source as
 * ingested and loads runtime jars for the source. It then runs a source crawler from the class
 * resolver through preJob, crawl and postJob while a heartbeat job runs. Any exception marks the
 * job's tables as failed, adds the message to the job summary and is rethrown wrapped.
 */
package io.milerix.saas.ingestion.core.job.ingest.controller.driver;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.HeartBeatJob;
import io.milerix.saas.ingestion.commons.utils.IngestionPreJobHook;
import io.milerix.saas.ingestion.core.job.arguments.driver.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class CrawlManager {

    public static final Logger LOG = Logger.getLogger(CrawlManager.class);

    /**
     * Loaded by id in the constructor from the job arguments.
     */
    public Job job;
    public ClassLoader classLoader;

    /**
     * Construction updates the source record. The ingested flag is set before any crawling, and
     * the failure path does not clear it.
     */
    public CrawlManager(final JobArguments ja) {
        String jobId = ja.getJobId();
        JobDAOImpl jobDAOImpl = new JobDAOImpl();
        this.job = jobDAOImpl.getJob(jobId);
        this.classLoader = getClass().getClassLoader();
        setSourceIngestedProperty(this.job);
    }

    public static void main(String[] args) {
        HeartBeatJob heartBeatJob = null;
        JobArguments ja = null;
        List<JSONObject> tableListFromJob =  new ArrayList<>();
        try {
            IngestionPreJobHook.configureLoggerForIngestion();
            ja = new JobArguments(args);
            // The heartbeat starts once the job id is known; the finally block shuts it down on
            // every path.
            heartBeatJob = new HeartBeatJob(ja.getJobId());
            heartBeatJob.init();
            CrawlManager crawlRunner = new CrawlManager(ja);
            // This lookup goes through the job's entity id, while setSourceIngestedProperty reads
            // the source id from the job params.
            Source source = new SourceDAOImpl().getSource(crawlRunner.job.getEntityId());
            // Runtime jars for the source are loaded before the class resolver is asked for a
            // crawler.
            CrawlHelper.loadRuntimeSpecificJars(source);
            // Built before crawling so the catch block can mark these tables failed. If an
            // exception comes earlier, the list is still empty and no table is marked.
            tableListFromJob = getTableListFromJob(crawlRunner.job.getParams().getTables());
            AbstractSourceCrawler crawler = ClassResolverFactory.getClassResolver(source, true).getSourceCrawler(crawlRunner.job);
            // Only an exception from these three calls reaches the failure handling below.
            crawler.preJob();
            crawler.crawl();
            crawler.postJob();
        } catch (Exception e){
            // ja is null only if logger setup or argument parsing threw; then there is no job id
            // to record progress against.
            if(ja != null) {
                ProgressUtil.updateFailedTableObjects(tableListFromJob,ja.getJobId());
            }
            LOG.error(e);
            if(ja != null) {
                ProgressUtil.addToJobSummary(ja.getJobId(), e.getMessage());
            }
            // On this path shutdown is called here and again in the finally block.
            if(heartBeatJob != null){
                heartBeatJob.shutdown();
            }
            // The cause is wrapped and rethrown, so the caller of main sees the failure.
            throw new IWException("Job Failed with the following reason", e);
        } finally {
            if(heartBeatJob != null){
                heartBeatJob.shutdown();
            }
        }
    }

    /**
     * Maps each table id to a Mongo id object in job order; an empty table list gives an empty
     * result.
     */
    private static List<JSONObject> getTableListFromJob(List<Job.Params.Table> tables){
        List<JSONObject> tableListFromJob = new ArrayList<>();
        for (Job.Params.Table table : tables){
            tableListFromJob.add(DAOHelper.getMongoIdObject(table.getId()));
        }
        return tableListFromJob;
    }

    /**
     * Reads the source named in the job params, sets its ingested flag and writes the whole record
     * back.
     */
    private void setSourceIngestedProperty(Job job) {
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(job.getParams().getSource());
        source.setSourceIngested(true);
        sourceDAO.updateSource(source);
    }
}
