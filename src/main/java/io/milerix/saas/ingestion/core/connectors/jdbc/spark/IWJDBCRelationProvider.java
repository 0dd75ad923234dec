/*
 * Spark data source, registered under the short name "iwjdbc", that builds read-only JDBC
 * relations. It looks up the table schema through Spark's JDBC schema lookup and falls back to the
 * customSchema DDL option when that lookup throws. It then computes partitions from the options
 * and wraps the schema, partitions and options in a JDBCRelation. Writing through this source
 * throws.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.spark;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.Partition;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.execution.datasources.jdbc.JDBCOptions;
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.sources.DataSourceRegister;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.types.StructType;

import scala.Function2;
import scala.collection.immutable.Map;

public class IWJDBCRelationProvider implements CreatableRelationProvider, RelationProvider, DataSourceRegister {
    public static final Logger LOG = Logger.getLogger(IWJDBCRelationProvider.class);

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, Map<String, String> parameters, Dataset<Row> data) {
        // The save path with a SaveMode always throws, so only reads are possible.
        throw new UnsupportedOperationException("This is not yet supported");
    }

    @Override
    public String shortName() {
        return "iwjdbc";
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters) {
        JDBCOptions jdbcOptions = new JDBCOptions(parameters);
        // The resolver applies the session's case-sensitivity rule when matching column names. The
        // time zone is used when computing partition bounds for date and timestamp columns.
        Function2<String, String, Object> resolver = sqlContext.conf().resolver();
        String timeZoneId = sqlContext.conf().sessionLocalTimeZone();
        StructType schema = new StructType();

        try {
            schema = JDBCRelation.getSchema(resolver, jdbcOptions);
        } catch (Exception e) {
            LOG.warn(ExceptionUtils.getStackTrace(e));
            LOG.warn("Issue with table schema falling back to user provided custom schema");
            // With no customSchema option there is no schema to fall back to, so the read fails.
            if (jdbcOptions.customSchema().isDefined()) {
                String customSchema = jdbcOptions.customSchema().get();
                schema = StructType.fromDDL(customSchema);
            } else {
                throw e;
            }
        }
        // Splits the read by the partitionColumn, lowerBound, upperBound and numPartitions
        // options, and yields a single partition when they are absent.
        Partition[] parts = JDBCRelation.columnPartition(schema, resolver, timeZoneId, jdbcOptions);
        return new JDBCRelation(schema, parts, jdbcOptions, sqlContext.sparkSession());
    }
}
