/*
 * RuntimeException describing one failed streaming record by topic, partition, offset, raw text
 * and cause, serialized by toJsonString for error output.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.simple.JSONObject;

public class StreamingErrorRecord extends RuntimeException{
    private String record;
    private Throwable exception;
    private String topic;
    private String offset;
    private String partition;
    private String message;

    /**
     * Nothing is passed to the superclass constructor, so the message and cause live only in these
     * fields; getMessage is overridden to return the field, while getCause returns null.
     */
    public StreamingErrorRecord(String message, String topic, String partition, String offset, String record, Throwable e) {
        this.message = message;
        this.topic = topic;
        this.partition = partition;
        this.offset = offset;
        this.record = record;
        this.exception = e;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void printStackTrace() {
        this.toString();
    }

    @Override
    public String toString() {
        // Only the record and exception appear here; topic, partition and offset are left out.
        return "KafkaErrorRecords{" +
                "record='" + record + '\'' +
                ", exception=" + exception +
                '}';
    }

    /**
     * Builds a JSON object with message, topic, partition, offset and record, and puts the cause's
     * full stack trace under "reason".
     */
    public String toJsonString() {
        JSONObject errorJSON= new JSONObject();
        errorJSON.put("message", this.message);
        errorJSON.put("topic", this.topic);
        errorJSON.put("partition", this.partition);
        errorJSON.put("offset", this.offset);
        errorJSON.put("record", this.record);
        errorJSON.put("reason", ExceptionUtils.getStackTrace(this.exception));
        return errorJSON.toJSONString();
    }
}
