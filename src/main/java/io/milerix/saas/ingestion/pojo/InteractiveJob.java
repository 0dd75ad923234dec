/*
 * Mutable holder for one interactive job run: its id, the source it ran against, a status string
 * with a free-text response message, and start and end times. No accessor validates or derives
 * anything, and nothing ties the end time to the start time.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Date;

/** An interactive job record (collection "interactive_jobs"). */
public class InteractiveJob {

    private String id;
    private String sourceId;
    /**
     * Stored as a free string; no set of allowed values is enforced here.
     */
    private String jobStatus;
    private String jobResponseMessage;
    private Date jobStartTime;
    private Date jobEndTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getJobResponseMessage() {
        return jobResponseMessage;
    }

    public void setJobResponseMessage(String jobResponseMessage) {
        this.jobResponseMessage = jobResponseMessage;
    }

    public Date getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(Date jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public Date getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(Date jobEndTime) {
        this.jobEndTime = jobEndTime;
    }
}
