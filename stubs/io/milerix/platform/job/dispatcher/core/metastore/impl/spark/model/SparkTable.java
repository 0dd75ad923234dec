// Stand-in for the platform metastore's Spark table: a BaseTable plus its Spark storage properties.
package io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;

public class SparkTable extends BaseTable {

    private SparkTableProperties tableProperties;

    /** The name given to setName. */
    public String getTableName() {
        return getName();
    }

    /** The very object given to setTableProperties (callers cast and mutate it). */
    public SparkTableProperties getTableProperties() {
        return tableProperties;
    }

    public void setTableProperties(SparkTableProperties tableProperties) {
        this.tableProperties = tableProperties;
    }
}
