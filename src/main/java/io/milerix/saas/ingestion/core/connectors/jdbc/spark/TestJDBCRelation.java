/*
 * JDBCRelation subclass that logs a message before each scan and otherwise leaves reading to
 * Spark's JDBC relation unchanged.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.spark;

import org.apache.log4j.Logger;
import org.apache.spark.Partition;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.execution.datasources.jdbc.JDBCOptions;
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation;
import org.apache.spark.sql.sources.Filter;
import org.apache.spark.sql.types.StructType;

public class TestJDBCRelation extends JDBCRelation {

    public static final Logger LOG = Logger.getLogger(TestJDBCRelation.class);

    public TestJDBCRelation(StructType schema, Partition[] parts, JDBCOptions jdbcOptions, SparkSession sparkSession) {
        super(schema, parts, jdbcOptions, sparkSession);
    }

    /**
     * Columns and filters pass through as given, so Spark's column pruning and filter pushdown
     * still apply.
     */
    @Override
    public RDD<Row> buildScan(String[] requiredColumns, Filter[] filters) {
        //Before reading data download jks files if needed
        LOG.info("download jks files here");
        return super.buildScan(requiredColumns, filters);
    }
}
