/*
 * Process entry point for distributed cluster jobs. It parses the arguments into static
 * JobArguments and a runtime context, runs the job through ClusterJobRunner, and turns a FAILED
 * status into an exception. The finally block always logs completion and, only for Cosmos DB
 * exports on EMR compute, ends the process with System.exit using code 0 or 1.
 */
package io.milerix.saas.ingestion.core.job.controller.cluster;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.utils.ExportTarget;
import io.milerix.saas.ingestion.core.job.utils.ClusterJobType;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;
import io.milerix.saas.ingestion.pojo.Job;

import org.apache.log4j.Logger;

public class DistJobsDriver {

    public static final Logger LOG = Logger.getLogger(DistJobsDriver.class);
    /**
     * Set by getParams and read by runClusterJob and isEmrCosmosExport, so getParams must run
     * first.
     */
    static JobArguments ja;
    static RunTimeContext runtimeContext;

    public static void main(String[] args) {
        int exitCode = 0;
        try {
            getParams(args);

            DistJobsDriver.runClusterJob();

        } catch (Exception e) {
            // The exit code is set before the rethrow so that System.exit in the finally block
            // reports 1. That exit also stops the rethrown exception from propagating further.
            exitCode = 1;
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            LOG.info("Job finished");
            // Cosmos DB exports on EMR need an explicit exit for the process to terminate
            if(ja != null && DistJobsDriver.isEmrCosmosExport()){
                LOG.info("Exiting process");
                System.exit(exitCode);
            }
        }

    }

    private static boolean isEmrCosmosExport(){
        Job.Params.Table tableFromJob = ja.getTableFromJob();
        if((runtimeContext.computeType() == ComputeType.emr
                || runtimeContext.computeType() == ComputeType.emrInteractive)
                && ja.getClusterJobType() == ClusterJobType.EXPORT){

            // The target type is uppercased before lookup, so "cosmos_db" resolves to COSMOS_DB. A
            // name with no matching constant throws IllegalArgumentException.
            ExportTarget exportTarget = Enum.valueOf(ExportTarget.class, tableFromJob.getExportConfiguration().getTargetType().toUpperCase());
            if(exportTarget == ExportTarget.COSMOS_DB){
                return true;
            }
        }
        return false;
    }

    protected static void getParams(String[] args) {
        ja = new JobArguments(args);
        runtimeContext = ja.getRunTimeContext();
    }

    public static boolean runClusterJob() {
        DistJobStatus jobStatus = ClusterJobRunner.runClusterJobs(ja);
        // Only FAILED throws, so any other status, including one that is not SUCCESS, returns
        // true.
        if (jobStatus.equals(DistJobStatus.FAILED))
            throw new RuntimeException("Cluster Job failed");

        return true;
    }

}
