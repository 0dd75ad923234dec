// Stand-in for the platform metastore's table model: a named table in a schema, with its columns.
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTable {

    private String name;
    private Schema schema;
    private List<Column> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }
}
