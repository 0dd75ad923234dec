/*
 * Interactive job that looks up a source, asks its metadata crawler for the topic list and writes
 * the result as JSON to a temporary path under the source's target base path. execute reports
 * "running", then "completed" or "failed" against the interactive job id. Any failure is logged
 * and rethrown wrapped in IWException.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.topiclist;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.ingest.metadata.SemiStructuredMetaCrawler;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Source;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.simple.JSONObject;

public class InteractiveTopicList extends AbstractInteractiveJob {

    @Override
    public void execute(Context context, IWConfiguration iwConfiguration) {
        try {
            this.markJobStart();
            JSONObject params = getParams(iwConfiguration);
            this.setGenericConfiguration(params);
            // runTimeContext must be set before getTopicList runs, because writeMetaDataToTarget
            // reads the data lake file system from it.
            this.runTimeContext = (RunTimeContext) context;
            this.sourceSubType = (String) params.get("sourceSubType");
            this.interactiveId = (String) params.get("interactiveJobId");
            updateInteractiveJobStatus(interactiveId, "running", "Started Running");
            this.getTopicList(params);
            updateInteractiveJobStatus(interactiveId, "completed", "completed successfully");
            this.markJobEnd();
        } catch (Exception e) {
            updateInteractiveJobStatus(interactiveId, "failed", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    /**
     * Reads "brokerId" and "sourceId" from the job parameters; the source id selects both the
     * source record and the crawler.
     */
    public void getTopicList(JSONObject params) {
        String brokerID = (String) params.get("brokerId");
        String sourceId = (String) params.get("sourceId");
        Source source = new SourceDAOImpl().getSource(sourceId);
        // The resolved metadata crawler must be a SemiStructuredMetaCrawler, or the cast throws
        // ClassCastException, which execute reports as a failure.
        SemiStructuredMetaCrawler kafkaMetaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source,false).getMetaCrawler(null,source);
        JSONObject topics = kafkaMetaCrawler.getTopicList(brokerID,sourceId);
        String targetLocation = IWSaasPathUtil.getTempPathForTopicsList(source.getTargetBasePath());
        writeMetaDataToTarget(topics,targetLocation);
    }

    private void writeMetaDataToTarget(JSONObject data, String targetLocation)  {
        try {
            IWFS fs = runTimeContext.dataLake().fs();
            // Writes the JSON text of the topic map to the data lake path.
            fs.write(targetLocation, data.toString());
        }catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

}
