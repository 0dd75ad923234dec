// Stand-in for the platform's interactive job dispatcher: the local "cluster" is always running and runs jobs on the caller's thread.
package io.milerix.platform.job.dispatcher.core.context;

import io.milerix.platform.job.dispatcher.client.api.InteractiveJobBase;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;

import java.util.Map;

import org.apache.log4j.Logger;

public class InteractiveApplicationContext {
    private static final Logger LOG = Logger.getLogger(InteractiveApplicationContext.class);
    private static final InteractiveApplicationContext INSTANCE = new InteractiveApplicationContext();

    private InteractiveApplicationContext() {
    }

    public static InteractiveApplicationContext applicationContext() {
        return INSTANCE;
    }

    public IWClusterStatus getClusterStatus(InteractiveJobBase job) {
        return IWClusterStatus.RUNNING;
    }

    /** Runs job.execute(context, job.getMainClassArgs()); its failure propagates. */
    public JobStatus executeAndAwait(InteractiveJobBase job) {
        synchronized (LocalSparkSession.JOB_LOCK) {
            RunTimeContext context = new RunTimeContext(
                    EnvironmentRepository.findOneForEntity(job.getEntityId(), job.getEntityType()).getComputeType());
            LOG.info("Running interactive job " + job.getJobName() + " on " + context.computeType());
            Map<String, String> previous = LocalSparkSession.applyEngineConfigurations(job.getEngineConfigurations());
            try {
                job.execute(context, job.getMainClassArgs());
            } finally {
                LocalSparkSession.restoreConfigurations(previous);
            }
            return new JobStatus(job.getJobName(), JobState.COMPLETED, null);
        }
    }

    /** As executeAndAwait(job), reporting submit, the final state and the result or the error to the listener. */
    public JobStatus executeAndAwait(InteractiveJobBase job, JobProgressListener<JobStatus> listener) {
        listener.onSubmit();
        JobStatus status;
        try {
            status = executeAndAwait(job);
        } catch (RuntimeException e) {
            listener.onError(e);
            listener.onStatusChange(JobState.FAILED);
            throw e;
        }
        listener.onStatusChange(JobState.COMPLETED);
        listener.onResult(status);
        return status;
    }
}
