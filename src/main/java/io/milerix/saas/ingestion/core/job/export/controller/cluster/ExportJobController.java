/*
 * Runs the cluster phase of a table export as a fixed sequence: get the target-specific
 * controller, then preJob, setParams, runJob and postJob. The first step that returns false stops
 * the run with FAILED, after a progress message where one is written. Only a failed runJob
 * triggers failAction. The pre and post cluster hooks do no work and report SUCCESS.
 */
package io.milerix.saas.ingestion.core.job.export.controller.cluster;

import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.controller.cluster.AbstractClusterJobController;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.log4j.Logger;

public class ExportJobController extends AbstractClusterJobController {

    public static final Logger LOG = Logger.getLogger(ExportJobController.class);

    public ExportJobController(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    public DistJobStatus preClusterJob() {
        return DistJobStatus.SUCCESS;
    }

    @Override
    public DistJobStatus runClusterJob() {
        Table tableFromMetaStore = jobArguments.getTableFromMetaStore();
        Job.Params.Table tableFromJob = jobArguments.getTableFromJob();
        // The resolver is chosen by the export target type from the job's table configuration, and
        // that resolver builds the controller from the same jobArguments.
        AbstractExportController exportController = ClassResolverFactory.getExportClassResolver(tableFromJob.getExportConfiguration().getTargetType(), true)
                .getExportController(jobArguments);
        boolean prePassed = exportController.preJob();
        if (!prePassed) {
            exportController.updateProgress("Pre-job steps for table " + jobArguments.getTableFromMetaStore().getTableNameAtSource() + " could not be completed, skipping this table, Please check logs");
            return DistJobStatus.FAILED;
        }
        // Must follow preJob, because setParams reads the overwrite flag that preJob may set.
        boolean paramsSet = exportController.setParams();
        if (!paramsSet) {
            exportController.updateProgress("Unable to add params for export of table " + tableFromMetaStore.getTableNameAtSource());
            return DistJobStatus.FAILED;
        }
        exportController.updateProgress("Params added for export of table " + tableFromMetaStore.getTableNameAtSource()+", submitting job for export");
        // Uses the TableOptions that setParams just stored on jobArguments.
        boolean jobPassed = exportController.runJob(jobArguments.getTableOptions());
        if (!jobPassed) {
            // The return value of failAction is ignored; the run is FAILED either way.
            exportController.failAction();
            return DistJobStatus.FAILED;
        }
        exportController.updateProgress("Execution Completed for table " + tableFromMetaStore.getTableNameAtSource());
        boolean postJobPassed = exportController.postJob();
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
