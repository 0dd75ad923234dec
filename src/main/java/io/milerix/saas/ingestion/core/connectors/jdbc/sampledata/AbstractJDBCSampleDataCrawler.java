/*
 * Builds a JSON sample of a table's data: it loads the table's source, gets the source-specific
 * query generator, runs its sample-data query, and collects each row's values into one array per
 * column, keyed by target column name. Only the columns that SchemaUtils.shouldAddColumn accepts
 * are output, each with its target type name and values masked through CoreHelper. The connection
 * comes from the source's stored connection details with the password decrypted, and the result
 * set, statement and connection are closed in finally whether the query succeeds or fails.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.sampledata;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractJDBCSampleDataCrawler extends AbstractSampleDataCrawler {


	public static final Logger LOG = Logger.getLogger(AbstractJDBCSampleDataCrawler.class);

	public AbstractJDBCSampleDataCrawler(Table table, Integer numberOfRows) {
		super(table, numberOfRows);
	}

	public AbstractJDBCSampleDataCrawler(Table table) {
		// Without a row count, 100 rows are sampled.
		super(table, 100);
	}

	@Override
	public JSONObject generateSampleData(RunTimeContext runTimeContext, Configuration configuration) {
		// The runtime context is not used; this overload gives the same result as the
		// configuration-only one.
		return generateSampleData(configuration);
	}

	@Override
	public JSONObject generateSampleData(Configuration conf) {
		String tableId = table.getId();
		String tableName = table.getTableName();
		// The source is loaded again by the table's source id, not taken from a caller.
		Source source = new SourceDAOImpl().getSource(table.getSourceId());
		Connection dbConnection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		// The query is built before the try block, so a failure here is not wrapped or logged by
		// the catch below.
		AbstractQueryGenerator queryGenerator = ClassResolverFactory.getClassResolver(source, false).getQueryGenerator(table, source);
		String query = queryGenerator.getSampleDataQuery(numberOfRows);
		final JSONObject result = new JSONObject();
		result.put("Id", tableId);
		result.put("tableName", tableName);
		final JSONArray cols = new JSONArray();
		try {
			dbConnection = getConnectionForDatabase(source);
			statement = getStatement(dbConnection, query);
			resultSet = statement.executeQuery();
			ResultSetMetaData rsmd = resultSet.getMetaData();
			List<Column> columnList = table.getColumns();
			List<Column> selectedColumnList = new ArrayList<>();
			Map<String, JSONArray> columnDataArray = new HashMap<String, JSONArray>();
			// The map is keyed by target column name, and only selected columns get an array.
			for (Column col : columnList) {
				if(SchemaUtils.shouldAddColumn(col)) {
					columnDataArray.put(col.getColumnName(), new JSONArray());
					selectedColumnList.add(col);
				}
			}

			final int columnCount = rsmd.getColumnCount();
			while (resultSet.next()) {
				for (int i = 1; i <= columnCount; i++) {
					// Result columns are matched by label. A label with no entry in the map makes
					// colData null, so the add below throws, and the catch rethrows that as
					// IWException.
					String colName = rsmd.getColumnLabel(i);
					String rowVal = String.valueOf(resultSet.getObject(colName));
					JSONArray colData = columnDataArray.get(colName);
					colData.add(rowVal);
					columnDataArray.replace(colName, colData);
				}
			}

			// The output follows the table's column order, not the result set order, and each
			// column's type comes from its target SQL type.
			for (Column col: selectedColumnList) {
				final JSONObject colObject = new JSONObject();

				String targetColumnName = col.getColumnName();
				Integer targetSqlType = col.getTargetSqlType();
				String dataType = CoreHelper.getStringFromSqlType(targetSqlType);

				JSONArray dataArray = columnDataArray.get(targetColumnName);
				// The values are passed through CoreHelper with the column and its type before
				// output, so the JSON holds masked values rather than raw ones.
				JSONArray maskedDataArrayInString = CoreHelper.getMaskedDataArrayInString(dataArray, targetSqlType, col);

				colObject.put("name", targetColumnName);
				colObject.put("datatype", dataType);
				colObject.put("data", maskedDataArrayInString);
				cols.add(colObject);
			}
			result.put("columns", cols);
		} catch (Exception ex) {
			LOG.error("Error running query " + query);
			LOG.error(ExceptionUtils.getStackTrace(ex));
			throw new IWException("Unable to get Sample data", ex);
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			JdbcUtils.closeStatement(statement);
			JdbcUtils.closeConnection(dbConnection);
		}
		return result;
	}

	public PreparedStatement getStatement(Connection dbConnection, String query) throws SQLException {
		// The statement is scroll-insensitive and read-only; the rows are read forward only once.
		return dbConnection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}


	public Connection getConnectionForDatabase(Source source) {
		Source.Connection connection = source.getConnection();
		String jdbcURL = connection.getConnectionString();
		String driver = connection.getDriverName();
		String user = connection.getUsername();
		// The stored password is decrypted just before the connection is opened.
		String password = EncryptionUtil.decryptPassword(connection.getPassword());
		String dbSchema = connection.getSchema();
		Properties info = CoreHelper.getConnectionParametersAsProperties(connection.getConnectionParameters());
		// Extra properties are added after the configured ones, so a source hook can override
		// them.
		addExtraConnectionProsForSource(source, info);
		return JdbcUtils.getDBConnection(driver, jdbcURL, user, password, dbSchema, info);
	}

	/**
	 * Hook for source-specific connection properties; this class adds none.
	 */
	public void addExtraConnectionProsForSource(Source source, Properties info) {
	}
}
