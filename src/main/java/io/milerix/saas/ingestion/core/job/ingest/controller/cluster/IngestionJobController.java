/*
 * Runs the cluster-side ingestion of one table by driving a crawler from the source's class
 * resolver through ordered stages: pre-job, meta-crawl check, staging, run check, parameter setup,
 * resource close, the job itself and post-job. The first failing stage ends the run with FAILED.
 * An empty run check ends it with SKIP_REMAINING_STEPS. The pre and post cluster hooks do no work
 * and report success.
 */
package io.milerix.saas.ingestion.core.job.ingest.controller.cluster;

import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.controller.cluster.AbstractClusterJobController;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.log4j.Logger;

public class IngestionJobController extends AbstractClusterJobController {

    public static final Logger LOG = Logger.getLogger(IngestionJobController.class);

    public IngestionJobController(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    public DistJobStatus preClusterJob() {
        return DistJobStatus.SUCCESS;
    }

    @Override
    public DistJobStatus runClusterJob() {
        // The table is used only to name it in progress and log messages.
        Table table = jobArguments.getTableFromMetaStore();
        Source source = jobArguments.getSource();
        AbstractCrawler crawler = ClassResolverFactory.getClassResolver(source, false).getCrawler(jobArguments);

        boolean prePassed = crawler.preJob();
        if(!prePassed){
            crawler.updateProgress("Pre-job steps for table "
                    + table.getTableNameAtSource() + " could not be completed, skipping this table, Please check logs");
            return DistJobStatus.FAILED;
        }

        // A table whose metadata has not been crawled fails here, before any data is staged.
        boolean isMetaCrawlDone = crawler.isMetaCrawlDone();
        if(!isMetaCrawlDone){
            crawler.updateProgress("Meta crawl is not done for table " + table.getTableNameAtSource());
            return DistJobStatus.FAILED;
        }

        // A staging failure is written both to the progress messages and to the error log.
        boolean stagingPassed = crawler.runStageData();
        if(!stagingPassed){
            crawler.updateProgress("Staging data failed for table " + table.getTableNameAtSource());
            LOG.error("Staging data failed for table " + table.getTableNameAtSource());
            return DistJobStatus.FAILED;
        }
        // Staging has already run at this point. No further data is treated as a skip rather than
        // a failure, so the caller gets SKIP_REMAINING_STEPS.
        boolean shouldRunJob = crawler.shouldRunJob();
        if(!shouldRunJob) {
            LOG.info("Skipping data crawl since there is no more data to crawl");
            return DistJobStatus.SKIP_REMAINING_STEPS;
        }

        boolean paramsSet = true;
        // An exception from setParams is caught and turned into a flag, so the stack trace goes to
        // the log while the progress message names the table.
        try{
            crawler.setParams();
        }catch (Exception e){
            LOG.error("Error while setting params : ", e);
            paramsSet = false;
        }
        if(!paramsSet){
            crawler.updateProgress("Unable to add cluster job params for table "
                    + table.getTableNameAtSource());
            return DistJobStatus.FAILED;
        }
        // Failing to close resources is only reported; the run still goes on to execute the job.
        boolean closeResources = crawler.closeResources();
        if(!closeResources){
            crawler.updateProgress("Unable to close open resources for table "
                    + table.getTableNameAtSource());
        }
        crawler.updateProgress("Params Added for table " + table.getTableNameAtSource());
        crawler.updateProgress("Starting To Execute Job for table " + table.getTableNameAtSource());
        boolean jobPassed = crawler.runJob();

        // failAction is called only when runJob fails; every earlier failure returns without it.
        if(!jobPassed) {
            crawler.failAction();
            return DistJobStatus.FAILED;
        }

        // A failed post-job step returns FAILED without writing a progress message.
        boolean postJobPassed = crawler.postJob();
        if(!postJobPassed)
            return DistJobStatus.FAILED;

        return DistJobStatus.SUCCESS;
    }

    @Override
    public DistJobStatus postClusterJob() {
        return DistJobStatus.SUCCESS;
    }


}
