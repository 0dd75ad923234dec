/*
 * Mutable record linking one pending batch to the job and table it came from, by table id and
 * table name, with a timestamp for the table. No accessor checks or derives values.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Date;

/** A CDC batch that was written but not merged yet (collection "pending_cdc"). */
public class PendingCDC {

    private String id;
    private String jobId;
    private String tableId;
    private String tableName;
    /**
     * The Date reference is stored and returned as is, so mutating it through either accessor
     * changes this record.
     */
    private Date tableTimestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Date getTableTimestamp() {
        return tableTimestamp;
    }

    public void setTableTimestamp(Date tableTimestamp) {
        this.tableTimestamp = tableTimestamp;
    }

    @Override
    public String toString() {
        // Concatenates every field; a null timestamp prints as null.
        return "PendingCDC{id=" + id + ", jobId=" + jobId + ", tableId=" + tableId + ", tableName=" + tableName
                + ", tableTimestamp=" + tableTimestamp + "}";
    }
}
