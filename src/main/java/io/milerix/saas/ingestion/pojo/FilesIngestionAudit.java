/*
 * Mutable record of one file observation. It ties a host and file path to the job, source and
 * table ids, and holds the size and modification time seen for that file. Each property has its
 * own accessor pair with no checks, so any mix of nulls is allowed.
 */
package io.milerix.saas.ingestion.pojo;

import java.sql.Timestamp;

/** One source file seen for a table, and whether it was ingested (collection "files_ingestion_audit"). */
public class FilesIngestionAudit {

    private String host;
    private String sourceFilePath;
    private String jobId;
    private String sourceId;
    private String tableId;
    /**
     * Boxed, so an unknown size stays null instead of reading as zero bytes.
     */
    private Long fileSize;
    private Timestamp modifiedTimestamp;
    /**
     * Primitive, so a new audit entry reads false until setIngested(true) is called.
     */
    private boolean ingested;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Timestamp getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(Timestamp modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public boolean getIngested() {
        return ingested;
    }

    public void setIngested(boolean ingested) {
        this.ingested = ingested;
    }
}
