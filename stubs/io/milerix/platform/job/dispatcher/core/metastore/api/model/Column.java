// Stand-in for the platform metastore's column model: it carries the column name only.
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

public class Column {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
