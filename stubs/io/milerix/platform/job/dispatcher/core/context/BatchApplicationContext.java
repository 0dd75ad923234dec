// Stand-in for the platform's batch job dispatcher: runs a job's main class in-process on the shared local Spark session.
package io.milerix.platform.job.dispatcher.core.context;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.client.api.BatchJobBase;
import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.platform.metadb.core.repository.JobRepository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The application configuration (-appConf) handed to the main class is the name of the job's compute
 * type; runtimeContext(appConf) turns it back into the context. Jobs run one at a time: the cluster
 * side keeps its state in static fields.
 */
public class BatchApplicationContext {
    private static final Logger LOG = Logger.getLogger(BatchApplicationContext.class);
    private static final BatchApplicationContext INSTANCE = new BatchApplicationContext();

    private BatchApplicationContext() {
    }

    public static BatchApplicationContext applicationContext() {
        return INSTANCE;
    }

    public RunTimeContext runtimeContext(String appConf) {
        return new RunTimeContext(ComputeType.valueOf(appConf));
    }

    public RunTimeContext runtimeContextFromJob(String jobId) {
        return new RunTimeContext(JobRepository.findOne(jobId).getComputeEngineModel().getComputeType());
    }

    public RunTimeContext runtimeContextFromEntity(String entityId, EntityType entityType) {
        return new RunTimeContext(EnvironmentRepository.findOneForEntity(entityId, entityType).getComputeType());
    }

    /**
     * Blocks until the main class returns and its application has ended (LocalSparkSession.endApplication).
     * Its failure is rethrown unchecked (checked causes wrapped in a RuntimeException). Dependent resources are not shipped: everything is on the class path.
     */
    public JobStatus executeAndAwait(BatchJobBase job) {
        synchronized (LocalSparkSession.JOB_LOCK) {
            ComputeType computeType = JobRepository.findOne(job.getJobId()).getComputeEngineModel().getComputeType();
            List<String> args = new ArrayList<>();
            job.getMainClassArgs().forEach((key, value) -> {
                args.add("-" + key);
                args.add(value);
            });
            args.add("-appConf");
            args.add(computeType.name());
            LOG.info("Running " + job.getMainClass() + " for job " + job.getJobId() + " (" + job.getJobName() + ")");
            Map<String, String> previous = LocalSparkSession.applyEngineConfigurations(job.getEngineConfigurations());
            List<Runnable> hooks = LocalSparkSession.shutdownHooks();
            try {
                Class.forName(job.getMainClass()).getMethod("main", String[].class)
                        .invoke(null, (Object) args.toArray(new String[0]));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot run the main class " + job.getMainClass(), e);
            } finally {
                LocalSparkSession.endApplication(hooks);
                LocalSparkSession.restoreConfigurations(previous);
            }
            return new JobStatus(job.getJobName(), JobState.COMPLETED, null);
        }
    }
}
