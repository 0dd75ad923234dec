/*
 * Receives dispatcher callbacks for one interactive job, identified by its record id. Errors and
 * every state that isCompleted treats as terminal, COMPLETED included, mark the record "failed".
 * The exception is a record that already reads "completed", which is left untouched. Submit,
 * result and cancel callbacks only log. Every callback logs at error level.
 */
package io.milerix.saas.ingestion.core.job.submitter.interactive;

import io.milerix.platform.job.dispatcher.client.api.InvalidClusterStateException;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.saas.ingestion.dao.impl.InteractiveJobDAOImpl;
import io.milerix.saas.ingestion.pojo.InteractiveJob;

import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class InteractiveJobProgressListener implements JobProgressListener<JobStatus> {
    final public static Logger LOG = Logger.getLogger(InteractiveJobProgressListener.class);
    String interactiveJobId;

    public InteractiveJobProgressListener(String interactiveJobId) {
        this.interactiveJobId = interactiveJobId;
    }


    /**
     * InvalidClusterStateException gets a cluster-not-running message. Any other exception gets
     * the generic submission-failed message.
     */
    public void onError(Exception e) {
        LOG.error("Got Error " + e.getMessage());
        LOG.error(ExceptionUtils.getStackTrace(e));
        if (e instanceof InvalidClusterStateException) {
            updateInteractiveJobAsFailed("Interactive Cluster is not running. Please bring up cluster and retry");
        } else
            updateInteractiveJobAsFailed("Job Submission Failed, Check Logs");
    }

    @Override
    public void onResult(JobStatus jobStatus) {
        LOG.error("Got Result " + jobStatus);
    }

    public void onSubmit() {
        LOG.error("Job Submitted");
    }

    public void onCancel(String s) {
        LOG.error("Job Cancelled " + s);
    }


    /**
     * A COMPLETED state also goes through the failure path. It has no effect only when the record
     * already reads "completed".
     */
    public void onStatusChange(JobState jobState) {
        LOG.error("Job State " + jobState);
        if (isCompleted(jobState))
            updateInteractiveJobAsFailed("Job Submission Failed, Check Logs");
    }

    /**
     * Reloads the record each time and compares statuses exactly and case-sensitively. A
     * "completed" record is left as is. A "failed" record keeps its first message but is saved
     * again. Any other status gets the new message and becomes "failed". For example, onError on a
     * "running" record stores the cluster message, and a later FAILED state keeps that message. A
     * missing record throws NullPointerException.
     */
    protected void updateInteractiveJobAsFailed(String message) {
        InteractiveJobDAOImpl interactiveJobDAO = new InteractiveJobDAOImpl();
        InteractiveJob interactiveJob = interactiveJobDAO.getInteractiveJob(this.interactiveJobId);
        if (!"completed".equals(interactiveJob.getJobStatus())) {
            if (!"failed".equals(interactiveJob.getJobStatus()))
                interactiveJob.setJobResponseMessage(message);
            interactiveJob.setJobStatus("failed");
            interactiveJobDAO.updateInteractiveJob(interactiveJob);
        }
    }

    /**
     * CANCEL_REQUESTED counts as terminal, so a cancel request triggers the failure update before
     * cancellation finishes. A null state returns false.
     */
    public boolean isCompleted(JobState jobState) {
        return (jobState != null)
                && Arrays.asList(JobState.COMPLETED, JobState.FAILED, JobState.SKIPPED, JobState.CANCELED, JobState.CANCEL_REQUESTED).contains(jobState);
    }
}
