// Stand-in for the platform metastore's schema (database) model: a name.
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

public class Schema {

    private final String name;

    public Schema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
