/*
 * Collects the library directories a batch job uploads, using the compute type given at
 * construction. addCommonLibs checks the core ingestion, data connector commons and compute-type
 * directories in that order and appends each that exists to the caller's list. A missing core or
 * commons directory throws a RuntimeException. A missing compute-type directory is skipped without
 * error. Every job built on this class runs the same fixed driver class.
 */
package io.milerix.saas.ingestion.core.job.submitter.batch;

import io.milerix.platform.job.dispatcher.client.api.BatchJobBase;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public abstract class AbstractBatchJob extends BatchJobBase {
    protected ComputeType computeType;

    public AbstractBatchJob(String jobId, String jobName, ComputeType computeType) {
        super(jobId, jobName);
        this.computeType = computeType;
    }

    public String getMainClass() {
        return "io.milerix.saas.ingestion.core.job.controller.cluster.DistJobsDriver";
    }

    /**
     * Each directory is checked only if the one before it exists. Core and commons are added
     * before the next check runs, so a missing commons directory throws after core is already in
     * the caller's list. The compute-type path is resolved before any check, so an unsupported
     * compute type throws even when the core libraries are absent.
     */
    protected void addCommonLibs(List<String> allPathsToUpload, String runtimeResourceBasePath) {
        String coreLibrariesPath = IWSaasPathUtil.getCoreIngestionLibrariesPath();
        String dataConnectorCommonsPath = IWSaasPathUtil.getDataConnectorCommonsPath(runtimeResourceBasePath);
        String computeTypePath = getComputeTypePath(runtimeResourceBasePath);
        if (isDirectoryExists(coreLibrariesPath)) {
            allPathsToUpload.add(coreLibrariesPath);
            if (isDirectoryExists(dataConnectorCommonsPath)) {
                allPathsToUpload.add(dataConnectorCommonsPath);
                if (isDirectoryExists(computeTypePath)) {
                    allPathsToUpload.add(computeTypePath);
                }
            } else {
                throw new RuntimeException("Data connector libraries are missing " + dataConnectorCommonsPath);
            }
        } else {
            throw new RuntimeException("Ingestion core libraries are missing " + coreLibrariesPath);
        }
    }

    protected boolean isDirectoryExists(String path) {
        return Files.exists(new File(path).toPath());
    }

    /**
     * The interactive and non-interactive variants of each platform resolve to the same path. Any
     * other value throws a RuntimeException. A null computeType throws NullPointerException from
     * the switch.
     */
    private String getComputeTypePath(String runtimeResourceBasePath) {
        String envSpecificPath;
        switch (computeType) {
            case dataproc:
            case dataprocInteractive:
                envSpecificPath = IWSaasPathUtil.getDataProcPath(runtimeResourceBasePath);
                break;

            case emr:
            case emrInteractive:
                envSpecificPath = IWSaasPathUtil.getEMRPath(runtimeResourceBasePath);
                break;

            case databricks:
            case databricksInteractive:
                envSpecificPath = IWSaasPathUtil.getDatabricksPath(runtimeResourceBasePath);
                break;

            default:
                throw new RuntimeException("Environment path is not specified for computetype " + computeType);
        }
        return envSpecificPath;
    }
}
