/*
 * Runs one metadata crawl job inside the job dispatcher. It reads the job id and crawl options
 * from the params and loads the job and the job's source. It then resolves a crawler for that
 * source, passes it the custom mappings and runs the crawl. After a successful crawl it can also
 * count rows and fetch sample data, and it records the job status and sends a notification.
 * Cleanup in the finally block runs on every path, including failures.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.notification.NotificationSender;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class InteractiveMetaCrawler extends AbstractInteractiveJob {

	public static final Logger LOG = Logger.getLogger(InteractiveMetaCrawler.class);

	@Override
	public void execute(Context context, IWConfiguration iwConfiguration) {
		Job job = null;
		String jobId = null;
		Source source = null;
		try {
			markJobStart();
			JSONObject params = getParams(iwConfiguration);
			setGenericConfiguration(params);
			jobId = (String) params.get("jobId");
			JSONObject crawlOptionsFromParams = (JSONObject) params.get("crawlOptions");

			job = new JobDAOImpl().getJob(jobId);
			String sourceId = job.getEntityId();
			SourceDAOImpl sdi = new SourceDAOImpl();
			source = sdi.getSource(sourceId);
			// The cast fails if the dispatcher passes another Context type. That error is handled
			// by the catch below like any other failure.
			runTimeContext = (RunTimeContext) context;
			AbstractMetaCrawler metaCrawler = ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(job, source);
			metaCrawler.setCustomMappings((Map<String, String>) params.get("custom_mappings"));
			Boolean status = metaCrawler.runMetaCrawl(runTimeContext, crawlOptionsFromParams);
			// Unboxing a null status would throw here, and the catch below would then mark the job
			// failed.
			if (status) {
				// Both extras are read from the job's source settings and default to false, so by
				// default only the schema is crawled.
				Boolean getRowCount = IngestionConfig.getBooleanFromSource(job, "get_row_count_during_schema_crawl", false);
				Boolean getSampleData = IngestionConfig.getBooleanFromSource(job, "get_sample_data_during_schema_crawl", false);

				if (getRowCount) {
					metaCrawler.getRowCount();
				}

				SourceType sourceType = null;
				if (EnumUtils.isValidEnum(SourceType.class, source.getSourceType().toUpperCase())) {
					sourceType = SourceType.valueOf(SourceType.class, source.getSourceType().toUpperCase());
				}
				if (getSampleData) {
					metaCrawler.generateSampleData();
				}
				ProgressUtil.updateStatus(jobId, "completed");
				sendNotification(job, source, true);
			} else {
				ProgressUtil.updateStatus(jobId, "failed");
			}
		} catch (Exception e) {
			// job, source or jobId can still be null if loading failed early. They are passed on
			// unchanged. The exception is rethrown wrapped so the dispatcher sees the failure.
			LOG.error(ExceptionUtils.getStackTrace(e));
			sendNotification(job, source, false);
			ProgressUtil.updateStatus(jobId, "failed");
			throw new IWException(e);
		} finally {
			// Governor is told only when the job was loaded, because the entity id comes from it.
			if (job != null) {
				Governor.sourceMetaFetchCompleted(jobId, job.getEntityId());
				Governor.sourceAdditionalMetaFetchCompleted(jobId, job.getEntityId());
			}
			markJobEnd();
		}
	}

	private void sendNotification(Job job, Source source, Boolean status) {
		try {
			// Notifications are on unless configured otherwise. Boolean.valueOf is true only for
			// "true" in any letter case, so a value such as "yes" turns them off.
			String SHOULD_SEND_NOTIFICATIONS_DEFAULT = ConfigServiceFactory.getConfigService().getString("should_send_notifications_default", "true");
			String shouldSendNotifications = ConfigServiceFactory.getConfigService().getString("should_send_notifications", SHOULD_SEND_NOTIFICATIONS_DEFAULT);
			if (Boolean.valueOf(shouldSendNotifications)) {
				NotificationSender notificationSender = NotificationSender.getInstance();
				notificationSender.sendCrawlNotification(job, source, status);
			}
		} catch (Exception ex) {
			LOG.info("Send notification failed with : ", ex);
		}
	}

}
