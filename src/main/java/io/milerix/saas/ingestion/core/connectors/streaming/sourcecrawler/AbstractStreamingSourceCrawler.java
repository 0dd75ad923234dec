/*
 * Streaming crawler that reuses the generic file crawler's flow, adds no connector options, and
 * builds each SourceIngestJob with a cancel-via-file flag and a scheme-prefixed base path for that
 * cancel file.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.sourcecrawler;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.connectors.file.sourcecrawler.GenericFileSourceCrawler;
import io.milerix.saas.ingestion.core.job.ingest.submitter.SourceIngestJob;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.json.simple.JSONObject;

public class AbstractStreamingSourceCrawler extends GenericFileSourceCrawler {

  public AbstractStreamingSourceCrawler(Job job) {
    super(job);
  }

  @Override
  protected void addConnectorSpecificOptions(JSONObject clusterJobArguments, Source source, Table table) {}

  @Override
  protected SourceIngestJob getSourceIngestJOb(
      JSONObject clusterJobArguments,
      Job.Params.Table tableFromJob,
      String jobName,
      String subEntityId,
      EntityType subEntityType,
      Source source) {

    // The default is true only for the two Databricks compute types; computeType is inherited.
    Boolean cancelJobViaFile = false;
    if (computeType.equals(ComputeType.databricks) || computeType.equals(ComputeType.databricksInteractive))
      cancelJobViaFile = true;
    // A "cancel_job_via_file" setting on the source overrides the compute-based default in either
    // direction.
    cancelJobViaFile = IngestionConfig.getBooleanFromSource(job, "cancel_job_via_file", cancelJobViaFile);
    clusterJobArguments.put("cancel_job_via_file", cancelJobViaFile);

    // Joins the inherited control-plane scheme with the table's target base path to form the
    // cancel file location.
    String schemeAppendedCancelFileBasePath = IWSaasPathUtil.getJoinedPath(schemeForPathFromControlPlane, tableFromJob.getTargetBasePath());

    return new SourceIngestJob(
        job, source, tableFromJob, clusterJobArguments,
        computeType, jobName, subEntityId,
        subEntityType, cancelJobViaFile, schemeAppendedCancelFileBasePath);
  }
}
