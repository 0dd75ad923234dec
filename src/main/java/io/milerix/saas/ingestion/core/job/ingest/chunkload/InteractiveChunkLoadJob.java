/*
 * Runs an interactive request that computes a table's segments. It reads the table id, source id,
 * interactive job id and row limit from the job parameters. It then resolves the chunk service for
 * the source and asks it for the chunks, reporting running, completed or failed on the interactive
 * job.
 */
package io.milerix.saas.ingestion.core.job.ingest.chunkload;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Source;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class InteractiveChunkLoadJob extends AbstractInteractiveJob {
    public static Logger LOG = Logger.getLogger(InteractiveChunkLoadJob.class);

    public void execute(Context context, IWConfiguration iwConfiguration) {
        try {
            markJobStart();
            this.params = getParams(iwConfiguration);
            super.setGenericConfiguration(this.params);
            this.runTimeContext = (RunTimeContext) context;
            this.entityId = (String) params.get("tableId");
            String sourceId = (String) params.get("sourceId");
            this.interactiveId = (String) this.params.get("interactiveJobId");
            // Status goes to running only after interactiveJobId has been read, because the update
            // is keyed on that id.
            updateInteractiveJobStatus(interactiveId, "running", "Started Running");
            // The value may be a number or text, since it is converted through toString; a missing
            // key throws and the job is reported failed.
            Integer maxResults = Integer.parseInt(params.get("maxNumOfRows").toString());
            Source source = new SourceDAOImpl().getSource(sourceId);
            AbstractChunkService chunkService = ClassResolverFactory.getClassResolver(source,false)
                    .getChunkService(source);
            chunkService.getChunks(entityId, maxResults);
            updateInteractiveJobStatus(interactiveId, "completed", "completed successfully");
            markJobEnd();
        } catch (Exception e){
            // Any failure is recorded on the interactive job with the exception message and then
            // rethrown wrapped in IWException, so the caller still sees the job fail.
            updateInteractiveJobStatus(interactiveId, "failed", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

}
