/*
 * Runs a connection test as an interactive job: it reads the job id from the job parameters, loads
 * the job and the source it refers to, asks the source's class resolver for its connection tester,
 * and runs that tester with the dispatcher context as run-time context.
 */
package io.milerix.saas.ingestion.core.job.ingest.testconnection;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class InteractiveTestConnection extends AbstractInteractiveJob {

    private static final Logger LOGGER = Logger.getLogger(InteractiveTestConnection.class.getName());

    public void execute(Context context, IWConfiguration iwConfiguration) {

        try {
            // The start is marked before any lookup and the end only after the test returns, so a
            // failure leaves the job marked started but not ended.
            this.markJobStart();
            JSONObject params = getParams(iwConfiguration);
            this.setGenericConfiguration(params);
            String jid = (String) params.get("jobId");

            JobDAOImpl jdi = new JobDAOImpl();
            Job job = jdi.getJob(jid);
            
            String sourceId = job.getEntityId();
            SourceDAOImpl sdi = new SourceDAOImpl();
            Source source = sdi.getSource(sourceId);
            
            AbstractTestConnection testConnection = ClassResolverFactory.getClassResolver(source, false)
                    .getTestConnection();
            // The dispatcher context must be a RunTimeContext; otherwise this cast throws
            // ClassCastException, which is handled like any other failure.
            RunTimeContext runTimeContext = (RunTimeContext) context;
            // The Boolean result is not checked, so only an exception marks failure, and it is
            // logged and rethrown as IWException.
            testConnection.testConnection(runTimeContext, job, source);
            this.markJobEnd();
            
        } catch (Exception e) {
        	LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }
}
