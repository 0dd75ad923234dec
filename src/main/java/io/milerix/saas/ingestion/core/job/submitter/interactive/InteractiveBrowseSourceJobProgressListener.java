/*
 * Extends the interactive job listener for browse-source jobs. Besides the parent's handling, it
 * resets the source's snapshot from "running" to "blank" when the job errors or reaches FAILED,
 * CANCELED or SKIPPED. The source is not left marked as running after a failed browse. COMPLETED
 * and other states leave the snapshot untouched.
 */
package io.milerix.saas.ingestion.core.job.submitter.interactive;

import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Source;

import org.apache.log4j.Logger;

public class InteractiveBrowseSourceJobProgressListener
        extends InteractiveJobProgressListener {
    final public static Logger LOG = Logger.getLogger(InteractiveBrowseSourceJobProgressListener.class);
    private String sourceId;

    public InteractiveBrowseSourceJobProgressListener(String interactiveId, String sourceId) {
        super(interactiveId);
        this.sourceId = sourceId;
    }

    public void onError(Exception e) {
        // The parent runs first, so the interactive job record is marked failed before the source
        // lookup, which could throw.
        super.onError(e);
        this.updateSourceSnapshot("Interactive job failed onError, " +
                "changing source snapshot to blank");
    }

    public void onStatusChange(JobState jobState) {
        super.onStatusChange(jobState);
        if (jobState.equals(JobState.FAILED) || jobState.equals(JobState.CANCELED) || jobState.equals(JobState.SKIPPED)) {
            this.updateSourceSnapshot("Interactive job failed onStatusChange, " +
                    "changing source snapshot to blank");
        }
    }

    /**
     * Reloads the source by id and compares its snapshot to "running" case-insensitively. Any
     * other value, such as "blank", causes no write. A null snapshot throws NullPointerException.
     */
    private void updateSourceSnapshot(String message) {
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        if (source.getSourceSnapshot().equalsIgnoreCase("running")) {
            LOG.info(message);
            source.setSourceSnapshot("blank");
            sourceDAO.updateSource(source);
        }
    }
}
