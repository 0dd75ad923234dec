/*
 * Dispatches a cluster job by type to a crawl, export or merge controller and returns the final
 * status. runJob drives each controller through its pre, run and post phases. A crawl may be
 * followed by a merge, and a successful crawl can then record the last merged CDC value for the
 * table.
 */
package io.milerix.saas.ingestion.core.job.controller.cluster;

import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.controller.cluster.ExportJobController;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.IngestionJobController;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.merge.controller.cluster.MergeJobController;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;

public class ClusterJobRunner {

    public static DistJobStatus runClusterJobs(JobArguments jobArguments){
        // Only the three listed types are handled, and any other type throws.
        switch (jobArguments.getClusterJobType()){
            case CRAWL_AND_MEGRE:
                return runCrawlJob(jobArguments);
            case EXPORT:
                return runExportJob(jobArguments);
            case MERGE:
                return runMergeJob(jobArguments);
            default: throw new RuntimeException("Invalid job type "+ jobArguments.getClusterJobType());
        }
    }

    private static DistJobStatus runCrawlJob(JobArguments jobArguments){
        IngestionJobController jobController = new IngestionJobController(jobArguments);
        DistJobStatus status = runJob(jobController);

       // When shouldRunMerge returns true, the merge status replaces the crawl status, so a failed
       // merge becomes the overall result.
       if(CrawlUtil.shouldRunMerge(jobArguments.isRunCrawl(), jobArguments.isRunMerge(), status)){
            status = runMergeJob(jobArguments);
       }

        // This check runs after any merge, so the CDC marker is written only when the final status
        // is SUCCESS and the crawl option asks for it.
        if(status.equals(DistJobStatus.SUCCESS)
                && jobArguments.getTableOptions().getCrawlOptions().isAddLastIngestedCDCValue()){
            CrawlJobProgressUtil.setLastMergedvalue(jobArguments.getTableId());
        }

        return status;
    }

    private static DistJobStatus runExportJob(JobArguments jobArguments){
        ExportJobController exportJobController = new ExportJobController(jobArguments);
        return runJob(exportJobController);
    }

    public static DistJobStatus runMergeJob(JobArguments jobArguments){
        MergeJobController mergeJobController = new MergeJobController(jobArguments);
        return runJob(mergeJobController);
    }

    /**
     * Each phase runs only if the previous one returned SUCCESS. For example, if pre returns
     * SUCCESS and run returns FAILED, post is skipped and FAILED is returned. A null phase result
     * would throw at the equals call.
     */
    public static DistJobStatus runJob(AbstractClusterJobController jobController){
        DistJobStatus status = jobController.preClusterJob();

        if(status.equals(DistJobStatus.SUCCESS)){
            status = jobController.runClusterJob();
        }

        if(status.equals(DistJobStatus.SUCCESS)){
            status = jobController.postClusterJob();
        }

        return status;
    }

}
