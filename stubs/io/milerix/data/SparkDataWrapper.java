// Stand-in for the platform data library's Spark data handle: a DataFrame, or a catalog table read on demand.
package io.milerix.data;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class SparkDataWrapper implements DataWrapper {

    private final Dataset<Row> dataset;
    private final String schemaName;
    private final String tableName;

    public SparkDataWrapper(Dataset<Row> dataset) {
        this.dataset = dataset;
        this.schemaName = null;
        this.tableName = null;
    }

    public SparkDataWrapper(String schemaName, String tableName) {
        this.dataset = null;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /** The wrapped frame, or the table schemaName.tableName of the given session. */
    public Dataset<Row> getDataset(SparkSession sparkSession) {
        if (dataset != null) {
            return dataset;
        }
        return sparkSession.table(schemaName + "." + tableName);
    }
}
