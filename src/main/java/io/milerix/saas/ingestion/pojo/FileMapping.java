/*
 * Plain data holder that pairs a mapping's own id with the id of its source; both strings start
 * null and are set independently.
 */
package io.milerix.saas.ingestion.pojo;

/** A file mapping of a source (collection "file_mappings"). */
public class FileMapping {

    private String id;
    private String sourceId;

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
}
