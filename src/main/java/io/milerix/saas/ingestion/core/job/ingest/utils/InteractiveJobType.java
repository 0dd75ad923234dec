/*
 * Six job kinds, each paired with a fixed lowercase name that getMongoName returns. The
 * constructor sets that name once for each constant.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

public enum InteractiveJobType {
    FILE_PREVIEW("file_preview"), METACRAWL("metacrawl"), SAMPLE_DATA("sampledata"), BROWSE_SOURCE("browse_source"), SEGMENT_LOAD("segment_load"), FETCH_TOPICS("fetch_topics"),;

    private String mongoName;

    public String getMongoName() {
        return this.mongoName;
    }

    InteractiveJobType(String mongoName) {
        this.mongoName = mongoName;
    }



}
