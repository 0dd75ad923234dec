/*
 * Mutable metrics entry for one table within one job, keyed by job, source and table ids. It holds
 * status, type, timing, row counts, an ingest flag and optionally the segment it covers. Every
 * numeric field is a boxed Long, so any of them can be null, and toString prints all fields, nulls
 * included.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Date;

/** Metrics of one table in one job (collection "metrics_table_ingestion"). */
public class MetricsTableIngestion {

    private String jobId;
    private String sourceId;
    private String tableId;
    private String jobStatus;
    private String jobType;
    /**
     * Start and end are raw Long values rather than dates, while the date field below is a
     * java.util.Date; this class does not fix their unit.
     */
    private Long jobStartTime;
    private Long jobEndTime;
    /**
     * Boxed counters: null means not recorded, which differs from zero, and unboxing a null into
     * arithmetic throws NullPointerException.
     */
    private Long numberOfRowsFetched;
    private Long totalRecordsInTarget;
    private Long numberOfMicroBatches;
    private Long recordsDeleted;
    private Date date;
    /**
     * Boxed Boolean, so it has three states: null, true or false.
     */
    private Boolean ingestStatus;
    /**
     * Holds a reference to a Segment object, not a copy, so later changes to that segment also
     * change what this entry reports.
     */
    private Segment segment;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public Long getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(Long jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public Long getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(Long jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public Long getNumberOfRowsFetched() {
        return numberOfRowsFetched;
    }

    public void setNumberOfRowsFetched(Long numberOfRowsFetched) {
        this.numberOfRowsFetched = numberOfRowsFetched;
    }

    public Long getTotalRecordsInTarget() {
        return totalRecordsInTarget;
    }

    public void setTotalRecordsInTarget(Long totalRecordsInTarget) {
        this.totalRecordsInTarget = totalRecordsInTarget;
    }

    public Long getNumberOfMicroBatches() {
        return numberOfMicroBatches;
    }

    public void setNumberOfMicroBatches(Long numberOfMicroBatches) {
        this.numberOfMicroBatches = numberOfMicroBatches;
    }

    public Long getRecordsDeleted() {
        return recordsDeleted;
    }

    public void setRecordsDeleted(Long recordsDeleted) {
        this.recordsDeleted = recordsDeleted;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Boolean getIngestStatus() {
        return ingestStatus;
    }

    public void setIngestStatus(Boolean ingestStatus) {
        this.ingestStatus = ingestStatus;
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation, so null fields appear as the word null and the segment
        // is printed through Segment.toString, which in turn prints its chunks list.
        return "MetricsTableIngestion{jobId=" + jobId + ", sourceId=" + sourceId + ", tableId=" + tableId
                + ", jobStatus=" + jobStatus + ", jobType=" + jobType + ", jobStartTime=" + jobStartTime
                + ", jobEndTime=" + jobEndTime + ", numberOfRowsFetched=" + numberOfRowsFetched
                + ", totalRecordsInTarget=" + totalRecordsInTarget + ", numberOfMicroBatches=" + numberOfMicroBatches
                + ", recordsDeleted=" + recordsDeleted + ", date=" + date + ", ingestStatus=" + ingestStatus
                + ", segment=" + segment + "}";
    }
}
