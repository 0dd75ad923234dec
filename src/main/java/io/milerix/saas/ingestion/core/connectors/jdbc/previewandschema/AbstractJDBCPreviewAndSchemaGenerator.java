/*
 * Runs a sample-data query against a JDBC source and builds two JSON documents from the one result
 * set: a schema with the table name, each column's name and SQL type code, and the column count,
 * and a preview with each column's values as strings, a type name and the row count.
 * generatePreviewAndSchema opens the connection through the source's test-connection class and
 * calls generateSchema before generatePreview. The schema reads only metadata, so the rows are
 * still unread when the preview loop walks them. The preview takes its column order and count from
 * the in-memory schema object, and both documents go to temporary paths built from the source's
 * target base path and the timestamp.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.previewandschema;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.previewandschema.AbstractPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.job.ingest.testconnection.AbstractTestConnection;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.BrowseSourceTable;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractJDBCPreviewAndSchemaGenerator extends AbstractPreviewAndSchemaGenerator {
    @Override
    public void generatePreviewAndSchema(RunTimeContext runTimeContext, Source source, BrowseSourceTable table, String sampleDataQuery, String timestamp) {
        // Both start as null so the finally block can close whatever was opened before a failure.
        ResultSet rs = null;
        Connection connectionForDatabase = null;
        try {
            AbstractTestConnection abstractTestConnection = ClassResolverFactory.getClassResolver(source, false).getTestConnection();
            connectionForDatabase = abstractTestConnection.getConnectionToDataStore(source);
            // The same result set feeds both steps, and its rows can be read only once, in
            // generatePreview.
            rs = JdbcUtils.executeQuery(connectionForDatabase, sampleDataQuery);

            //Generate schema.json
            final JSONObject schema = this.generateSchema(rs, table.getTableName(), source, timestamp, runTimeContext);
            //Generate Preview.json
            this.generatePreview(rs, table.getTableName(), source, schema, timestamp, runTimeContext);
        } catch (SQLException throwables) {
            // Only SQLException is caught here; it is logged with the query and rethrown wrapped
            // in IWException.
            LOG.error("Error while quering the database with query : " + sampleDataQuery, throwables);
            throw new IWException(throwables);
        } finally {
            // The result set is closed before the connection that produced it.
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeConnection(connectionForDatabase);
        }
    }

//    =================================================================================== Generate Preview ===================================================================================================
    private boolean generatePreview(ResultSet rs, String tableName, Source source, JSONObject schema, String timestamp, RunTimeContext runTimeContext) {
        try {
            final JSONObject result = new JSONObject();
            final JSONArray cols = new JSONArray();
            Map<String, JSONArray> columnDataArray = new HashMap<>();
            // The cast works because generateSchema stored an int, autoboxed to Integer, in this
            // same object; the schema is never reparsed from JSON.
            final int columnCount = (Integer) schema.get("columnCount");
            final JSONArray columnsArray = (JSONArray) schema.get("columnList");
            int rowCount = 0;

            /* Loop through Resultset and put the data for all columns into Map(key: Column Name, value JSONArray of column data)*/
            while (rs.next()) {
                rowCount++;
                for (int i = 0; i < columnCount; i++) {
                    final JSONObject colObj = (JSONObject) columnsArray.get(i);
                    String colName = (String) colObj.get("columnName");
                    // Values are looked up by column name, and String.valueOf turns an SQL NULL
                    // into the text "null".
                    String rowVal = String.valueOf(rs.getObject(colName));

                    // The arrays are created lazily, so when the query returns no rows the map
                    // stays empty.
                    if (columnDataArray.get(colName) == null)   //If the key doesn't exists, put entry in the map
                        columnDataArray.put(colName, new JSONArray());

                    JSONArray colData = columnDataArray.get(colName);
                    colData.add(rowVal);
                    columnDataArray.replace(colName, colData);
                }
            }

            /* Put the data for all the columns present in the table into result(JSONObject) with column name , datatype and data*/
            for (int i = 0; i < columnCount; i++) {
                final JSONObject colObj = (JSONObject) columnsArray.get(i);
                String colName = (String) colObj.get("columnName");
                // The type code comes from the schema built from result set metadata, not from any
                // stored table definition.
                Integer sqlType = (Integer) colObj.get("sourceSqlType");
                JSONObject colObject = new JSONObject();
                String dataType = CoreHelper.getStringFromSqlType(sqlType);
                colObject.put("columnName", colName);
                colObject.put("datatype", dataType);
                // With zero rows the map has no entry for the column, so "data" is null while
                // rowCount is 0.
                colObject.put("data", columnDataArray.get(colName));
                cols.add(colObject);
            }
            result.put("sampleData", cols);
            result.put("rowCount",rowCount);

            //Writing to file
            final String targetLocation = IWSaasPathUtil.getTempPathForTablePreview(source.getTargetBasePath(), timestamp);
            writeToTarget(runTimeContext, result, targetLocation);
        } catch (Exception e) {
            throw new IWException("Error while generating preview data", e);
        }
        // Every failure is thrown as IWException, so the method returns only true.
        return true;
    }


    //    =================================================================================== Generate Schema ===================================================================================================
    private JSONObject generateSchema(ResultSet rs, String tableName, Source source, String timestamp, RunTimeContext runTimeContext) {
        try {
            final JSONObject schema = new JSONObject();
            schema.put("tableName", tableName);
            //get metadata
            ResultSetMetaData rsmd = rs.getMetaData();
            final JSONArray schemaArray = new JSONArray();

            // JDBC column indexes are 1-based, so the loop runs from 1 to columnCount inclusive.
            final int columnCount = rsmd.getColumnCount();

            for (int rsmdIndex = 1; rsmdIndex <= columnCount; rsmdIndex++) {
                final String columnNameAtSource = rsmd.getColumnName(rsmdIndex);

                final int sourceSqlType = rsmd.getColumnType(rsmdIndex);
                final JSONObject column = new JSONObject();
                column.put("columnName", columnNameAtSource);
                // The raw java.sql.Types code is stored; generatePreview turns it into a type name
                // through CoreHelper.
                column.put("sourceSqlType", sourceSqlType);
                schemaArray.add(column);
            }
            schema.put("columnList", schemaArray);
            schema.put("columnCount", columnCount);

            //Writing to file
            final String targetLocation = IWSaasPathUtil.getTempPathForTableSchema(source.getTargetBasePath(), timestamp);
            // The schema is written before it is returned, so generatePreview runs only after the
            // schema file exists.
            writeToTarget(runTimeContext, schema, targetLocation);
            return schema;
        } catch (SQLException e) {
            throw new IWException("Error while generating schema", e);
        }
    }
}
