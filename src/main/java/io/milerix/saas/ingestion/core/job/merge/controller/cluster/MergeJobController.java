/*
 * Runs a merge job for one table on the cluster. The pre-cluster and post-cluster hooks do nothing
 * and report SUCCESS. runClusterJob drives a merger chosen for the source through preJob,
 * setParams, runJob and postJob, in that order. It returns FAILED at the first step that fails,
 * and SUCCESS only when all four pass.
 */
package io.milerix.saas.ingestion.core.job.merge.controller.cluster;

import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.controller.cluster.AbstractClusterJobController;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.log4j.Logger;

public class MergeJobController extends AbstractClusterJobController {
  public static final Logger LOG = Logger.getLogger(MergeJobController.class);

  public MergeJobController(JobArguments jobArguments) {
    super(jobArguments);
  }

  @Override
  public DistJobStatus preClusterJob() {
    return DistJobStatus.SUCCESS;
  }

  @Override
  public DistJobStatus runClusterJob() {
    Table tableFromMetaStore = jobArguments.getTableFromMetaStore();
    Source source = jobArguments.getSource();
    AbstractMerger abstractMerger =
        ClassResolverFactory.getClassResolver(source, false).getMerger(jobArguments);
    boolean prePassed = abstractMerger.preJob();
    if (!prePassed) {
      abstractMerger.updateProgress(
          "Pre-job steps for table "
              + tableFromMetaStore.getTableName()
              + " could not be completed, skipping this table, Please check logs");
      return DistJobStatus.FAILED;
    }
    try {
      abstractMerger.setParams();
    } catch (Exception e) {
      LOG.error("Error while setting params : ", e);
      abstractMerger.updateProgress(
          "Unable to add cluster job params for table " + tableFromMetaStore.getTableName());
      return DistJobStatus.FAILED;
    }
    abstractMerger.updateProgress("Params Added For Merge job");
    abstractMerger.updateProgress("Starting To Execute Job");
    boolean jobPassed = abstractMerger.runJob(jobArguments.getTableOptions());
    if (!jobPassed) {
      return DistJobStatus.FAILED;
    }
    boolean postJobPassed = abstractMerger.postJob(jobArguments.getTableOptions(), jobPassed);
    if (!postJobPassed) {
      return DistJobStatus.FAILED;
    }
    return DistJobStatus.SUCCESS;
  }

  @Override
  public DistJobStatus postClusterJob() {
    return DistJobStatus.SUCCESS;
  }
}
