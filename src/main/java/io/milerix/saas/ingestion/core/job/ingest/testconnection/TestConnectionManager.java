/*
 * Command-line entry point that runs a connection test for one job synchronously. It records the
 * job's start time, loads the job and its source, builds an InteractiveTestConnection whose
 * parameters carry only the job id, and submits it on the compute type derived from the source. It
 * then records failure details if the submission reports a failure, and records the end time.
 */
package io.milerix.saas.ingestion.core.job.ingest.testconnection;

import io.milerix.platform.common.core.EntityType;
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

public class TestConnectionManager {

    private static final Logger LOGGER = Logger.getLogger(TestConnectionManager.class.getName());

    public static void main(String[] args) throws Exception{
        JobArguments ja = new JobArguments(args);
        String jid = ja.getJobId();

        // The start time is written before the job is loaded, so if loading throws the start time
        // is already set but the end time is never written.
        ProgressUtil.updateJobStartTime(jid);
        JobDAOImpl jdi = new JobDAOImpl();
        Job job = jdi.getJob(jid);
        JSONObject params = new JSONObject();
        params.put("jobId",jid);
        Source source = new SourceDAOImpl().getSource(job.getEntityId());

        AbstractInteractiveJob testConnection = new InteractiveTestConnection();
        testConnection.setParams(params);
        testConnection.setEntityId(job.getEntityId());
        testConnection.setEntityType(Enum.valueOf(EntityType.class, job.getEntityType()));
        testConnection.setJobName("Test Connection For Source");

        JobSubmitter jobSubmitter = new JobSubmitter();
        // Waits for the job to finish; the pair holds a success flag and, when it is false, the
        // exception that caused the failure.
        Pair<Boolean, Exception> pair = jobSubmitter.submitJobSync(testConnection, CrawlHelper.getComputeTypeFromSource(source));
        // On failure the same exception message goes to both the error message and the job
        // summary; on success no status is set here.
        if (!pair.first) {
            ProgressUtil.updateStatus(jid, "failed");
            ProgressUtil.updateErrorMessage(jid, pair.second.getMessage());
            ProgressUtil.addToJobSummary(jid, pair.second.getMessage());
        }
        ProgressUtil.updateJobEndTime(jid);

    }
}
