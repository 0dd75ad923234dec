/*
 * Custom Spark listener event stamped with its creation time. It carries a job status, an action
 * tag, row and error-record counts, a table-row-count flag and an optional schema. Each
 * constructor fills a different subset: the no-argument one sets every default, the status/action
 * one leaves the counts at zero, and the schema one sets the action to SET_SCHEMA and leaves
 * status null.
 */
package io.milerix.saas.ingestion.core.job.utils;

import org.apache.spark.JobExecutionStatus;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.sql.types.StructType;

public class IWCustomEvent implements SparkListenerEvent {
    /**
     * Set once at construction, in epoch milliseconds; there is no setter.
     */
    private final long time;
    private JobExecutionStatus status;
    private IWCustomEventActions action;
    private long rowCount;
    private long errorRecords;
    private boolean isUpdateTableRowCount;
    private StructType schema;

    public IWCustomEvent(){
        this.setStatus(JobExecutionStatus.UNKNOWN);
        this.setAction(IWCustomEventActions.UNKNOWN);
        this.setRowCount(0);
        this.setErrorRecords(0);
        this.setUpdateTableRowCount(false);
        this.time = System.currentTimeMillis();
    }

    public IWCustomEvent(JobExecutionStatus status, IWCustomEventActions action){
        this.setStatus(status);
        this.setAction(action);
        this.time = System.currentTimeMillis();
    }

    public IWCustomEvent(StructType schema){
        this.setSchema(schema);
        this.setAction(IWCustomEventActions.SET_SCHEMA);
        this.time = System.currentTimeMillis();
    }

    public StructType getSchema() {
        return schema;
    }

    public void setSchema(StructType schema) {
        this.schema = schema;
    }

    /**
     * hashCode and equals both delegate to Object, so two events are equal only when they are the
     * same instance.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returning true asks Spark to include this event when it writes its event log.
     */
    @Override
    public boolean logEvent() {
        return true;
    }


    public JobExecutionStatus getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public void setStatus(JobExecutionStatus status) {
        this.status = status;
    }

    public IWCustomEventActions getAction() {
        return action;
    }

    public void setAction(IWCustomEventActions action) {
        this.action = action;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isUpdateTableRowCount() {
        return isUpdateTableRowCount;
    }

    public void setUpdateTableRowCount(boolean updateTableRowCount) {
        isUpdateTableRowCount = updateTableRowCount;
    }

    public long getErrorRecords() {
        return errorRecords;
    }

    public void setErrorRecords(long errorRecords) {
        this.errorRecords = errorRecords;
    }
}
