package io.milerix.saas.ingestion.pojo;

/** A table group of a source (collection "table_groups"). */
public class TableGroup {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
