/*
 * Links a source, through sourceId, to one topic name in a plain mutable bean with no checks, so
 * any of its three fields may be null.
 */
package io.milerix.saas.ingestion.pojo;

/** A Kafka topic mapping of a source (collection "topic_mappings"). */
public class TopicMapping {

    private String id;
    private String sourceId;
    private String topicName;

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

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
