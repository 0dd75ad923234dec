package io.milerix.saas.ingestion.core.job.pojo;

import org.json.simple.JSONObject;

/**
 * Database and table of an OPTIMIZE run. The table comes under the key "fullLoadTable".
 */
public class TableOptimizeOptions {
    private String database;
    private String tableName;

    public TableOptimizeOptions(JSONObject optimizeOptions) {
        this.database = (String) optimizeOptions.get("database");
        this.tableName = (String) optimizeOptions.get("fullLoadTable");
    }

    public String getDatabase() {
        return database;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "TableOptimizeOptions{database='" + database + "', tableName='" + tableName + "'}";
    }
}
