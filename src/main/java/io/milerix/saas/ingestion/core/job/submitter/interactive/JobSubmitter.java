/*
 * Runs an interactive job on a cluster in three phases: pre-steps, the distributed execution, then
 * post-steps. The outcome comes back as a Pair of success flag and exception rather than being
 * thrown. The sync path runs all three phases on the calling thread. The async path submits the
 * job and then starts a background thread that polls the job status once a minute, for up to ten
 * minutes, before running the post-steps. Both paths first set the compute type, and both require
 * the cluster to report RUNNING before executing, turning any other state into a user-facing
 * IWException.
 */
package io.milerix.saas.ingestion.core.job.submitter.interactive;

import io.milerix.platform.job.dispatcher.client.api.InvalidClusterStateException;
import io.milerix.platform.job.dispatcher.core.context.InteractiveApplicationContext;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.utils.Pair;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class JobSubmitter {

    public static final Logger LOGGER = Logger.getLogger(JobSubmitter.class);

    /**
     * Returns (true, null) only when preExecute succeeds, execution succeeds, and postExecute is
     * either not required or succeeds; otherwise it returns (false, cause). A null first element
     * from runExecuteSync counts as failure, and that pair is returned unchanged.
     */
    public Pair submitJobSync(AbstractInteractiveJob interactiveJob, ComputeType computeType) {
        try {
            // The compute type is set before any phase runs, including preExecute.
            interactiveJob.setComputeType(computeType);
            boolean preExecuteStatus = interactiveJob.preExecute();
            if (preExecuteStatus) {
                Pair<Boolean, Exception> pair = runExecuteSync(interactiveJob);
                if (pair.first != null && pair.first) {
                    if (!interactiveJob.shouldRunPostExecute()) {
                        return new Pair<>(true, null);
                    }
                    boolean postExecuteStatus = interactiveJob.postExecute();
                    if (postExecuteStatus) {
                        return new Pair<>(true, null);
                    }
                    else {
                        return new Pair<>(false, new IWException("Post job steps could not be executed, please check logs"));
                    }
                } else {
                    return pair;
                }
            }
            else {
                return new Pair<>(false, new IWException("Pre job steps could not be executed, please check logs"));
            }
        }
        catch (Exception e) {
            LOGGER.error(e);
            return new Pair<>(false, e);
        }
    }

    /**
     * Returns as soon as the thread starts, so a post-step failure reaches callers only through
     * the log.
     */
    protected void pollAndPostExecute(AbstractInteractiveJob interactiveJob) {
        if (!interactiveJob.shouldRunPostExecute()) {
            return;
        }
        Thread pollingThread = new Thread(() -> {
            try {
                // Limit and step share the unit below: ten steps of one minute each, so at most
                // ten status checks before the wait runs out.
                long totalAllowedWait = 10;
                long totalWaitUntilNow = 0, duration = 1;
                TimeUnit timeUnit = TimeUnit.MINUTES;
                // poll the job status until it leaves "running" or the allowed wait is used up
                while (totalWaitUntilNow < totalAllowedWait) {
                    String actualJobStatus = interactiveJob.getInteractiveJob().getJobStatus();
                    if ("running".equals(actualJobStatus)) {
                        waitCompleted(duration, timeUnit);
                        totalWaitUntilNow = totalWaitUntilNow + duration;
                    }
                    else {
                        break;
                    }
                }
                // Reaching the limit counts as a timeout even if the job stopped running during
                // the last sleep, because the loop exits before checking again.
                if (totalWaitUntilNow >= totalAllowedWait) {
                    throw new IWException("Job did not complete in allowed time frame");
                }
                //NOW call postexecute method
                boolean status = interactiveJob.postExecute();
                if (!status) {
                    throw new IWException("Post Steps Could not not be executed");
                }
            } catch (IWException e) {
                LOGGER.error(e);
            }
        });
        pollingThread.start();
    }
    /**
     * Always returns true. On interruption it logs, restores the thread's interrupt flag and
     * returns without having slept the full duration.
     */
    public boolean waitCompleted(long duration, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(duration);
        } catch (InterruptedException interruptedException) {
            LOGGER.error(interruptedException);
            Thread.currentThread().interrupt();
        }
        return true;
    }
    /**
     * A non-RUNNING cluster maps to a fixed user message. Any other exception has its stack trace
     * logged and is returned as it is.
     */
    public Pair<Boolean, Exception> runExecuteSync(AbstractInteractiveJob interactiveJob) {
        try {
            submitDistJobSync(interactiveJob);
        } catch (InvalidClusterStateException e) {
            return new Pair<>(false, new IWException("Interactive Cluster is not running. Please bring up cluster and retry"));
        }
        catch (Exception e){
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            return new Pair<>(false, e);
        }
        return new Pair<>(true, null);
    }

    private void submitDistJobSync(AbstractInteractiveJob interactiveJob) {
        InteractiveApplicationContext interactiveContext = InteractiveApplicationContext.applicationContext();
        checkClusterRunning(interactiveJob, interactiveContext);
        interactiveContext.executeAndAwait(interactiveJob);
    }

    /**
     * A null status, or any status other than RUNNING, fails the check; the status is logged first
     * so a failure shows which state was seen.
     */
    private void checkClusterRunning(AbstractInteractiveJob interactiveJob, InteractiveApplicationContext interactiveContext) {
        IWClusterStatus clusterStatus = interactiveContext.getClusterStatus(interactiveJob);
        LOGGER.info("Cluster Status: " + clusterStatus);
        if (clusterStatus != IWClusterStatus.RUNNING) {
            throw new InvalidClusterStateException("Interactive Cluster is not running. Please bring up cluster and retry");
        }
    }

    /**
     * Unlike the sync path, post-steps go to pollAndPostExecute, which is started whether or not
     * submission succeeded, and the submission pair is returned right after. Exceptions are logged
     * and replaced by a generic message, so the original cause is not returned.
     */
    public Pair submitJobAsync(AbstractInteractiveJob interactiveJob, ComputeType computeType, InteractiveJobProgressListener progressListener) {
        try {
            interactiveJob.setComputeType(computeType);
            boolean preExecuteStatus = interactiveJob.preExecute();
            if (preExecuteStatus) {
                Pair<Boolean, Exception> pair = submitDistJobAsync(interactiveJob, progressListener);
                pollAndPostExecute(interactiveJob);
                return pair;
            }
            return new Pair<>(false, new IWException("Pre job steps could not be executed, please check logs"));
        }
        catch (Exception e) {
            LOGGER.error(e);
        }
        return new Pair<>(false, new IWException("Some exception occurred, please check logs"));
    }

    /**
     * Same cluster check and error mapping as runExecuteSync, but execution goes through the
     * overload that takes the progress listener.
     */
    private Pair submitDistJobAsync(AbstractInteractiveJob interactiveJob, InteractiveJobProgressListener progressListener) {
        try {
            InteractiveApplicationContext interactiveContext = InteractiveApplicationContext.applicationContext();
            checkClusterRunning(interactiveJob, interactiveContext);
            interactiveContext.executeAndAwait(interactiveJob, progressListener);
        }catch (InvalidClusterStateException e) {
            return new Pair<>(false, new IWException("Interactive Cluster is not running. Please bring up cluster and retry"));
        }catch (Exception e){
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            return new Pair<>(false, e);
        }
        return new Pair<>(true, null);
    }
}
