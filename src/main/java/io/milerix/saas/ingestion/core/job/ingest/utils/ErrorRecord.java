package io.milerix.saas.ingestion.core.job.ingest.utils;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * One rejected input record: the file it came from, why it was rejected and the raw record. The
 * JSON keys are the columns of the error table (the jobId column is its partition directory).
 */
public class ErrorRecord implements Serializable {
    private String path;
    private String reason;
    private String record;

    public ErrorRecord() {
    }

    public ErrorRecord(String path, String reason, String record) {
        this.path = path;
        this.reason = reason;
        this.record = record;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("reason", reason);
        json.put("record", record);
        return json.toJSONString();
    }
}
