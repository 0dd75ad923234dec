// Stand-in for the PostgreSQL export connector's writer: Spark's JDBC writer, and a merge on the natural keys through a staging table.
package io.milerix.exportconnectors.postgres.writer;

import io.milerix.data.DataWrapper;
import io.milerix.data.SparkDataWrapper;
import io.milerix.data.connector.target.writer.Writer;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;

/** The target is the table named by the BaseTable (e.g. public.orders), its merge keys the table properties' natural keys. */
public class PostgresTargetWriter implements Writer {

    private final String url;
    private final Properties connectionProperties = new Properties();
    private final boolean existingTable;

    public PostgresTargetWriter(String url, String user, String password, Boolean existingTable) {
        this.url = url;
        connectionProperties.setProperty("user", user);
        connectionProperties.setProperty("password", password);
        connectionProperties.setProperty("driver", "org.postgresql.Driver");
        this.existingTable = Boolean.TRUE.equals(existingTable);
    }

    @Override
    public void append(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        rows(runTimeContext, dataWrapper).write().mode(SaveMode.Append).jdbc(url, target.getName(), connectionProperties);
    }

    /** An existing target table is emptied and kept; one the export made is dropped and made again. */
    @Override
    public void overwrite(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        rows(runTimeContext, dataWrapper).write().mode(SaveMode.Overwrite).option("truncate", existingTable)
                .jdbc(url, target.getName(), connectionProperties);
    }

    /** Rows go to a staging table; then, in one transaction, target rows with their keys are replaced by them. */
    @Override
    public void merge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        Dataset<Row> rows = rows(runTimeContext, dataWrapper);
        String table = target.getName();
        String staging = table + "_merge_staging";
        rows.write().mode(SaveMode.Overwrite).jdbc(url, staging, connectionProperties);
        List<String> keys = ((SparkTable) target).getTableProperties().getNaturalKeys();
        String columns = Arrays.stream(rows.columns()).map(PostgresTargetWriter::quote).collect(Collectors.joining(", "));
        String match = keys.stream().map(k -> "t." + quote(k) + " = s." + quote(k)).collect(Collectors.joining(" AND "));
        try (Connection connection = DriverManager.getConnection(url, connectionProperties);
             Statement statement = connection.createStatement()) {
            connection.setAutoCommit(false);
            statement.executeUpdate("DELETE FROM " + table + " t USING " + staging + " s WHERE " + match);
            statement.executeUpdate("INSERT INTO " + table + " (" + columns + ") SELECT " + columns + " FROM " + staging);
            statement.executeUpdate("DROP TABLE " + staging);
            connection.commit();
        } catch (SQLException e) {
            throw new RuntimeException("Merge into " + table + " failed", e);
        }
    }

    @Override
    public void appendMerge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        throw new UnsupportedOperationException("Exports append, merge or overwrite");
    }

    private static Dataset<Row> rows(RunTimeContext runTimeContext, DataWrapper dataWrapper) {
        return ((SparkDataWrapper) dataWrapper).getDataset(runTimeContext.engine().iwSparkSessionInstance().sparkSession());
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
