/*
 * Holds the settings of a JDBC crawl: connection details, source query, partitioning options,
 * reader choice, an optional session statement and fields for log-based reads. The two inner
 * classes are non-static, so each SplitOptions or ConnectionDetails is created through an outer
 * AbstractJDBCOptions instance. Connection details can be filled from a table-details JSON, with
 * listed JDBC properties decrypted when flagged, using the job id and table id held by this
 * object.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.datacrawler;

import io.milerix.saas.ingestion.commons.utils.IngestionEncryptionUtils;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;

import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractJDBCOptions extends CrawlOptions {

	public AbstractJDBCOptions() {}

	public AbstractJDBCOptions(CrawlOptions crawlOptions){
		super(crawlOptions);
	}

	/**
	 * Read through getConnectionDetails and getSplitOptions; the crawler expects both to be set.
	 */
	ConnectionDetails  ConnectionDetailsObject;
	SplitOptions SplitOptionsObject;
	private String query;
	private String jobId;
	private String sourceId;
	private Long maxLogSequenceNumber;
	private boolean isOracleLogBased;
	/**
	 * Boxed, so its getter returns null until set, unlike the primitive flags beside it, which
	 * default to false.
	 */
	private Boolean isAddMaxLogSequenceNumber;
	/**
	 * False makes the crawler read with Spark's built-in jdbc method, true with the "iwjdbc"
	 * format.
	 */
	private boolean useIWJDCReader;
	/**
	 * Passed to the reader as sessionInitStatement only when non-empty.
	 */
	private String sessionInitStatement;

	/**
	 * Set this before getJDBCProperties runs, since decryption uses the jobId held at that moment.
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getSessionInitStatement() {
		return sessionInitStatement;
	}

	public void setSessionInitStatement(String sessionInitStatement) {
		this.sessionInitStatement = sessionInitStatement;
	}

	public boolean isUseIWJDCReader() {
		return useIWJDCReader;
	}

	public void setUseIWJDCReader(boolean useIWJDCReader) {
		this.useIWJDCReader = useIWJDCReader;
	}

	public Boolean getAddMaxLogSequenceNumber() {
		return isAddMaxLogSequenceNumber;
	}

	public void setAddMaxLogSequenceNumber(Boolean addMaxLogSequenceNumber) {
		isAddMaxLogSequenceNumber = addMaxLogSequenceNumber;
	}

	public boolean isOracleLogBased() {
		return isOracleLogBased;
	}

	public void setOracleLogBased(boolean oracleLogBased) {
		isOracleLogBased = oracleLogBased;
	}

	public Long getMaxLogSequenceNumber() {
		return maxLogSequenceNumber;
	}

	public void setMaxLogSequenceNumber(Long maxLogSequenceNumber) {
		this.maxLogSequenceNumber = maxLogSequenceNumber;
	}

	public ConnectionDetails getConnectionDetails() {
		return ConnectionDetailsObject;
	}

	public void setConnectionDetails(ConnectionDetails connectionDetailsObject) {
		ConnectionDetailsObject = connectionDetailsObject;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public SplitOptions getSplitOptions() {
		return SplitOptionsObject;
	}

	public void setSplitOptions(SplitOptions splitOptionsObject) {
		SplitOptionsObject = splitOptionsObject;
	}

	public class SplitOptions {
		@Override
		public String toString() {
			return "SplitOptions{" +
					"lowerBound='" + lowerBound + '\'' +
					", numberOfSplits='" + numberOfSplits + '\'' +
					", splitByKey='" + splitByKey + '\'' +
					", upperBound='" + upperBound + '\'' +
					", isSplitableTable=" + isSplitableTable +
					'}';
		}

		/**
		 * Bounds are strings; the crawler rounds them outward only when the split column is
		 * numeric in the stored schema.
		 */
		private String lowerBound;
		/**
		 * Kept as a string and passed unchanged as the numPartitions option.
		 */
		private String numberOfSplits;
		private String splitByKey;
		private String upperBound;
		private boolean isSplitableTable;
		/**
		 * When true together with isSplitableTable, the crawler drops the split-by column after
		 * loading.
		 */
		private boolean isDerivedSplitBy;

		public boolean isSplitableTable() {
			return isSplitableTable;
		}

		public void setSplitableTable(boolean splitableTable) {
			isSplitableTable = splitableTable;
		}

		public String getLowerBound() {
			return lowerBound;
		}

		public void setLowerBound(String lowerBound) {
			this.lowerBound = lowerBound;
		}

		public String getNumberOfSplits() {
			return numberOfSplits;
		}

		public void setNumberOfSplits(String numberOfSplits) {
			this.numberOfSplits = numberOfSplits;
		}

		public String getSplitByKey() {
			return splitByKey;
		}

		public void setSplitByKey(String splitByKey) {
			this.splitByKey = splitByKey;
		}

		public String getUpperBound() {
			return upperBound;
		}

		public void setUpperBound(String upperBound) {
			this.upperBound = upperBound;
		}

		public boolean isDerivedSplitBy() {
			return isDerivedSplitBy;
		}

		public void setDerivedSplitBy(boolean derivedSplitBy) {
			isDerivedSplitBy = derivedSplitBy;
		}

		public SplitOptions(String lowerBound, String numberOfSplits, String splitByKey, String upperBound, boolean isSplitableTable, boolean isDerivedSplitBy) {
			this.lowerBound = lowerBound;
			this.numberOfSplits = numberOfSplits;
			this.splitByKey = splitByKey;
			this.upperBound = upperBound;
			this.isSplitableTable = isSplitableTable;
			this.isDerivedSplitBy = isDerivedSplitBy;
		}

		public SplitOptions() {}
	}

	public class ConnectionDetails {

		private String jdbcDriver;
		private String jdbcURL;
		/**
		 * Every entry becomes a reader option in the crawler; none appear in toString.
		 */
		private Properties jdbcProperties;

		public String getJdbcDriver() {
			return jdbcDriver;
		}

		public void setJdbcDriver(String jdbcDriver) {
			this.jdbcDriver = jdbcDriver;
		}

		public String getJdbcURL() {
			return jdbcURL;
		}

		public void setJdbcURL(String jdbcURL) {
			this.jdbcURL = jdbcURL;
		}

		public Properties getJDBCProperties() {
			return this.jdbcProperties;
		}

		/**
		 * Replaces any earlier set rather than merging with it.
		 */
		public void setAdditionalJDBCProperties(Properties jdbcProperties) {
			this.jdbcProperties = jdbcProperties;
		}

		@Override
		public String toString() {
			return "ConnectionDetails{" +
					"jdbcDriver='" + jdbcDriver + '\'' +
					", jdbcURL='" + jdbcURL + '\'' +
					'}';
		}
	}

	@Override
	public String toString() {
		// Calls toString on both nested objects, so both must be set first.
		return "AbstractJDBCOptions{" +
				"ConnectionDetailsObject=" + ConnectionDetailsObject.toString() +
				", query='" + query + '\'' +
				", SplitOptionsObject=" + SplitOptionsObject.toString() +
				'}';
	}

	/**
	 * Fills the given ConnectionDetails from the "connectionDetails" object of tableDetails and
	 * returns that same instance.
	 */
	private ConnectionDetails getRDBMSConnectionDetailsObject(JSONObject tableDetails, ConnectionDetails connectionDetails) {
		JSONObject conn = (JSONObject) DistJobsUtil.getValueFromJsonObject(tableDetails, "connectionDetails");
		connectionDetails.setJdbcURL((String) DistJobsUtil.getValueFromJsonObject(conn, "jdbcURL"));
		connectionDetails.setJdbcDriver((String) DistJobsUtil.getValueFromJsonObject(conn, "jdbcDriver"));
		connectionDetails.setAdditionalJDBCProperties(getJDBCProperties(conn));
		return connectionDetails;
	}

	public Properties getJDBCProperties(JSONObject conn){
		Properties jdbcProperties = new Properties();
		// A missing "jdbcConnectionProperties" array defaults to empty, giving empty Properties.
		JSONArray jdbcConnectionProperties = (JSONArray) DistJobsUtil.getValueFromJsonObject(conn, "jdbcConnectionProperties", new JSONArray());
		for(Object propertyObject : jdbcConnectionProperties) {
			JSONObject propertyJson = (JSONObject) propertyObject;
			// String.valueOf turns a missing key or value into the text "null".
			String key = String.valueOf(propertyJson.get("key"));
			String value = String.valueOf(propertyJson.get("value"));
			Boolean isEncrypted = (Boolean)propertyJson.get("isEncrypted");
			// Only an explicit true decrypts; a missing or false flag keeps the value as stored.
			if(Boolean.TRUE.equals(isEncrypted)) {
				value = IngestionEncryptionUtils.decrypt(value, jobId, tableId);
			}
			// A later entry with the same key overwrites the earlier one.
			jdbcProperties.setProperty(key, value);
		}
		return jdbcProperties;
	}
}
