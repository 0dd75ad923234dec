/*
 * Provides static helpers for JDBC ingestion: finding the high-water value of a table's watermark
 * column for incremental loads, and converting between java.sql.Types codes and Spark SQL data
 * types. getUpperBoundValue uses the table's sync type to decide whether a bound is needed at all.
 * getUpperBoundValueFromSource builds the bound query through the supplied query generator, and
 * getUpperBoundValueFromJDBC runs that query on the caller's connection. The type helpers hold no
 * state and do not depend on the bound logic: getCatalystType maps source column types into Spark,
 * and getTargetSqlType maps Spark types back to JDBC codes.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.SyncType;
import io.milerix.saas.ingestion.core.job.utils.RunType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;

public class Helper {

    public static final Logger LOG = Logger.getLogger(Helper.class);

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private Helper() { };


    /**
     * Returns null for a full load, so callers must treat null as no upper bound. An incremental
     * load queries the source, and any other sync type throws IWException. The run type is
     * resolved before the switch but matters only in the incremental branch.
     */
    public static String getUpperBoundValue(Connection conn, Job job, Table tableFromMetaStore, AbstractQueryGenerator queryGenerator) {

        SyncType syncType = CoreHelper.getSyncType(tableFromMetaStore);
        RunType runType = CrawlHelper.getRunType(job, tableFromMetaStore);

        switch(syncType) {
            case FULL_LOAD:
                return null;
            case INCREMENTAL:
                String upperBoundValue = getUpperBoundValueFromSource(conn, tableFromMetaStore, queryGenerator, runType);
                LOG.info("Upper bound value for the table : " + tableFromMetaStore.getTableNameAtSource() + " and job : " + job.getId() + " is " + upperBoundValue);
                return upperBoundValue;
            default:
                throw new IWException("Sync type is not correct");
        }

    }

    /**
     * In a CDC run the table's last ingested CDC value is passed to the query generator so the
     * generated query can use it. For any other run type, null is passed instead.
     */
    public static String getUpperBoundValueFromSource(Connection conn, Table table, AbstractQueryGenerator queryGenerator, RunType runType) {
        String lastIngestedCdcValue = null;
        if(runType.equals(RunType.CDC)) {
            lastIngestedCdcValue = table.getLastIngestedCdcValue();
        }

        String watermarkColumn = table.getConfiguration().getWatermarkColumn();
        String upperBoundValue = "";

        // The watermark column must be configured before any query is built; StringUtils.isEmpty
        // treats both null and "" as missing, and either one fails fast with IWException.
        if(StringUtils.isEmpty(watermarkColumn)) {
            throw new IWException("Watermark Column is Empty");
        }
        // The query text comes entirely from the generator, so the exact SQL depends on the
        // connector that supplied it.
        String upperBoundQuery = queryGenerator.getUpperBound(lastIngestedCdcValue);
        LOG.info("Upper bound query for the job is : " + upperBoundQuery);

        /*Running the Query on the source to fetch the UpperBoundValue of the Watermark Column*/
        upperBoundValue = getUpperBoundValueFromJDBC(upperBoundQuery, conn);
        return upperBoundValue;
    }

    /**
     * Fetching the upper bound column value of the watermark column using the generated upperBoundQuery.
     * @param upperBoundQuery upper bound query
     */
    private static String getUpperBoundValueFromJDBC(String upperBoundQuery, Connection dbConnection) {
        // The value stays null when the query returns no rows.
        ResultSet resultSet = null;
        String upperBoundValue = null;
        try {
            resultSet = JdbcUtils.executeQuery(dbConnection, upperBoundQuery);
            // Every row is read and the first column of the last row wins, so a one-row result
            // such as a MAX gives that row's value. The value is fetched as a string whatever its
            // SQL type.
            while (resultSet.next()) {
                upperBoundValue = resultSet.getString(1);
            }
        }catch(SQLException e) {
            // SQLException is wrapped in the unchecked IWException, and the cause is kept.
            throw new IWException("Error while computing max value for the watermark column", e);
        }finally {
            // Closing in finally releases the result set on both success and failure; the
            // connection stays open and remains the caller's to manage.
            JdbcUtils.closeResultSet(resultSet);
        }
        return upperBoundValue;
    }

    /**
     * Returns the spark SQL data type corresponding to the JDBC-Type
     * @return DataType
     */
    public static DataType getCatalystType(int sqlType, int precision, int scale, boolean signed) {
        // Precision and scale matter only for NUMERIC and DECIMAL, and signed matters only for
        // INTEGER and BIGINT. Any code not listed falls through to StringType.
        DataType dataType = null;
        switch (sqlType) {
            case Types.NULL:
                dataType = DataTypes.StringType;
                break;
            case Types.BOOLEAN:
                dataType = DataTypes.BooleanType;
                break;
            case Types.BIT:
                dataType = DataTypes.BooleanType;
                break;
            case Types.TINYINT:
                dataType = DataTypes.IntegerType;
                break;
            case Types.SMALLINT:
                dataType = DataTypes.IntegerType;
                break;
            case Types.INTEGER:
                    // An unsigned INTEGER can reach 4294967295, which is beyond the signed 32-bit
                    // range, so it widens to LongType.
                    dataType = ((!signed) ? DataTypes.LongType : DataTypes.IntegerType);
                    break;
            case Types.BIGINT:
                    // A signed BIGINT fits LongType, but an unsigned one can reach
                    // 18446744073709551615, past Long.MAX_VALUE, so it becomes the default
                    // decimal(38,18).
                    dataType = ((signed) ? DataTypes.LongType  : DecimalType.SYSTEM_DEFAULT());
                    break;
            case Types.ROWID:
                dataType = DataTypes.LongType;
                break;
            case Types.FLOAT:
                dataType = DataTypes.FloatType;
                break;
            case Types.REAL:
                dataType = DataTypes.DoubleType;
                break;
            case Types.DOUBLE:
                dataType = DataTypes.DoubleType;
                break;
            // A decimal keeps its precision and scale, each capped at 38. Without a precision
            // the system default decimal(38,18) is used.
            case Types.NUMERIC:
                dataType = (precision > 0) ? DataTypes.createDecimalType(Math.min(precision, 38), Math.min(scale, 38)) : DecimalType.SYSTEM_DEFAULT();
                break;
            // DECIMAL follows the NUMERIC rule: precision 50 with scale 4 gives decimal(38,4),
            // precision 10 with scale 2 gives decimal(10,2), and precision 0 gives decimal(38,18).
            case Types.DECIMAL:
                dataType = (precision > 0) ? DataTypes.createDecimalType(Math.min(precision, 38), Math.min(scale, 38)) : DecimalType.SYSTEM_DEFAULT();
                break;
            case Types.CHAR:
                dataType = DataTypes.StringType;
                break;
            case Types.VARCHAR:
                dataType = DataTypes.StringType;
                break;
            case Types.LONGVARCHAR:
                dataType = DataTypes.StringType;
                break;
            case Types.DATE:
                dataType = DataTypes.DateType;
                break;
            // TIME is kept as text, and so are the zone-aware time and timestamp types further
            // down.
            case Types.TIME:
                dataType = DataTypes.StringType;
                break;
            case Types.TIMESTAMP:
                dataType = DataTypes.TimestampType;
                break;
            case Types.BINARY:
                dataType = DataTypes.BinaryType;
                break;
            case Types.VARBINARY:
                dataType = DataTypes.BinaryType;
                break;
            case Types.LONGVARBINARY:
                dataType = DataTypes.BinaryType;
                break;
            // Object, reference, structured, array and XML types are flattened to StringType
            // instead of mapping to Spark complex types.
            case Types.JAVA_OBJECT:
                dataType = DataTypes.StringType;
                break;
            case Types.DISTINCT:
                dataType = DataTypes.StringType;
                break;
            case Types.BLOB:
                dataType = DataTypes.BinaryType;
                break;
            case Types.CLOB:
                dataType = DataTypes.StringType;
                break;
            case Types.REF:
                dataType = DataTypes.StringType;
                break;
            case Types.STRUCT:
                dataType = DataTypes.StringType;
                break;
            case Types.ARRAY:
                dataType = DataTypes.StringType;
                break;
            case Types.OTHER:
                dataType = DataTypes.StringType;
                break;
            case Types.NCHAR:
                dataType = DataTypes.StringType;
                break;
            case Types.NVARCHAR:
                dataType = DataTypes.StringType;
                break;
            case Types.LONGNVARCHAR:
                dataType = DataTypes.StringType;
                break;
            case Types.NCLOB:
                dataType = DataTypes.StringType;
                break;
            case Types.SQLXML:
                dataType = DataTypes.StringType;
                break;
            case Types.TIME_WITH_TIMEZONE:
                dataType = DataTypes.StringType;
                break;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                dataType = DataTypes.StringType;
                break;
            case Types.REF_CURSOR:
                dataType = DataTypes.StringType;
                break;
            // Unknown or vendor-specific codes become StringType rather than raising an error.
            default:
                dataType = DataTypes.StringType;
        }
        return dataType;
    }

    /**
     * Fetching the target SqlType from Spark sparkType
     */
    public static int getTargetSqlType(DataType sparkType) {
        // Spark reports a decimal's name with its parameters, for example decimal(10,2), so the
        // text from the first parenthesis onward is cut off to leave decimal.
        String typeName = sparkType.typeName();

        // remove any fields after the brace
        if(typeName.contains("(")) {
            int position = typeName.indexOf("(");
            typeName = typeName.substring(0,position);
        }

        // Only the ten names listed are supported; others such as short, byte or array reach
        // default and throw IWException. A round trip need not give back the original code:
        // TINYINT read as IntegerType comes back as INTEGER.
        switch(typeName) {
            case "string":
                return Types.VARCHAR;
            case "timestamp":
                return Types.TIMESTAMP;
            case "integer":
                return Types.INTEGER;
            case "binary":
                return Types.BINARY;
            case "long":
                return Types.BIGINT;
            case "double":
                return Types.DOUBLE;
            case "float":
                return Types.FLOAT;
            case "boolean":
                return Types.BOOLEAN;
            case "date":
                return Types.DATE;
            case "decimal":
                return Types.DECIMAL;
            default:
                throw new IWException("sparkType corresponding targetSqlType Mapping not found for type " + typeName);
        }
    }
}
