/*
 * Command-line entry point for a metadata crawl job. It records the start time, starts a heartbeat
 * and loads the job and its source. It then builds the engine configuration, crawl options and
 * params, and wraps them in an InteractiveMetaCrawler. That job is submitted synchronously on the
 * compute type chosen for the source. A failed submission is recorded as a failed status with the
 * error message, and the end time is recorded either way.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.utils.HeartBeatJob;
import io.milerix.saas.ingestion.commons.utils.IngestionPreJobHook;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.arguments.driver.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import io.milerix.saas.ingestion.core.utils.Pair;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class MetaCrawlRunner {

	public static final Logger LOG = Logger.getLogger(MetaCrawlRunner.class);
	public static final ConfigService configService = ConfigServiceFactory.getConfigService();


	private static JobArguments ja;

	public static void main(String[] args) {
		HeartBeatJob heartBeatJob = null;
		IngestionPreJobHook.configureLoggerForIngestion();

		// Held in a static field and assigned once per run of main.
		ja = new JobArguments(args);

		ProgressUtil.updateJobStartTime(ja.getJobId());
		heartBeatJob = new HeartBeatJob(ja.getJobId());
		heartBeatJob.init();

		Job job = new JobDAOImpl().getJob(ja.getJobId());
		Source source = new SourceDAOImpl().getSource(job.getEntityId());


		JSONObject params = new JSONObject();
		JSONObject crawlOptions = new JSONObject();

		IWConfiguration engineConfiguration = new IWConfiguration();
		// Both objects start empty and are filled by FileHelper from the job and source before
		// being placed in the params.
		FileHelper.setSparkConfiguration(engineConfiguration, source);
		FileHelper.addFileSpecificCrawlOptions(job, source, crawlOptions);

		params.put("jobId", ja.getJobId());
		params.put("crawlOptions", crawlOptions);

		AbstractInteractiveJob metaCrawl = new InteractiveMetaCrawler();
		metaCrawl.setParams(params);
		metaCrawl.setEntityId(job.getEntityId());
		metaCrawl.setEngineConfiguration(engineConfiguration);
		metaCrawl.setEntityType(EntityType.valueOf(EntityType.class, job.getEntityType()));
		metaCrawl.setJobName("Running metaCrawl for job id : " + ja.getJobId());

		// Runs after setParams so the params are already set. InteractiveMetaCrawler later reads
		// "custom_mappings" from the params it receives.
		metaCrawl.addCustomMappingsToParams();

		JobSubmitter jobSubmitter = new JobSubmitter();
		Pair<Boolean, Exception> pair = jobSubmitter.submitJobSync(metaCrawl, CrawlHelper.getComputeTypeFromSource(source));
		// first is false when submission failed. The exception in second supplies both the error
		// message and the summary entry.
		if (!pair.first) {
			ProgressUtil.updateStatus(ja.getJobId(), "failed");
			ProgressUtil.updateErrorMessage(ja.getJobId(), pair.second.getMessage());
			ProgressUtil.addToJobSummary(ja.getJobId(), pair.second.getMessage());
		}
		// Reached on success and on a reported failure, so the end time is always written unless
		// an exception escaped earlier.
		ProgressUtil.updateJobEndTime(ja.getJobId());
	}
}
