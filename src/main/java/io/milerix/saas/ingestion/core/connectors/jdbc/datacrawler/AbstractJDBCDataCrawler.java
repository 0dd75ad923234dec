/*
 * Reads one source table over JDBC into a Spark Dataset and hands it to a DataWriter. The
 * constructor takes the crawl options and the table's stored schema. runJob then sets driver,
 * fetch size, partitioning, session statement and custom schema on one DataFrameReader. It wraps
 * the configured query as an aliased subquery and loads it through either Spark's built-in JDBC
 * source or the "iwjdbc" format. Finally it drops a derived split column if one is flagged and
 * writes the result; any failure on this path is logged and returns false instead of throwing.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.datacrawler;

import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.core.job.utils.datawriter.DataWriter;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.io.MD5Hash;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.NumericType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractJDBCDataCrawler extends AbstractDataCrawler {

  public static final Logger LOG = Logger.getLogger(AbstractJDBCDataCrawler.class);
  /**
   * Option keys passed to DataFrameReader.option for the JDBC source.
   */
  protected static final String FORMAT = "jdbc";
  protected static final String URL = "url";
  protected static final String DBTABLE = "dbtable";
  protected static final String USER = "user";
  protected static final String PASSWORD = "password";
  protected static final String DRIVER = "driver";
  protected static final String NUM_PARTITIONS = "numPartitions";
  protected static final String PARTITION_COLUMN = "partitionColumn";
  protected static final String LOWER_BOUND = "lowerBound";
  protected static final String UPPER_BOUND = "upperBound";
  protected static final String CUSTOM_SCHEMA = "customSchema";
  protected static final String FETCH_SIZE = "fetchsize";
  /**
   * Cast from the inherited crawl options in the constructor, so this job's crawl options must be
   * an AbstractJDBCOptions.
   */
  protected AbstractJDBCOptions abstractJDBCOptions = null;
  /**
   * Spark-style schema JSON of the target table, or null when none is stored; null skips both the
   * customSchema option and the numeric rounding of partition bounds.
   */
  protected JSONObject customSchema = null;

  public AbstractJDBCDataCrawler(JobArguments jobArguments) {
    super(jobArguments);
    abstractJDBCOptions = (AbstractJDBCOptions) tableOptions.getCrawlOptions();
    customSchema = SchemaUtils.getSchema(new TableDAOImpl().getTable(tableOptions.getTableId()));
    LOG.info("abstractJDBCOptions : ");
    // Printing the options needs the connection details and split options already set; it shows
    // driver and URL but not the JDBC properties.
    LOG.info(abstractJDBCOptions.toString());
  }

  @Override
  public boolean runJob() throws Exception {
    boolean status = false;
    try {
      // Labels the Spark jobs triggered below, e.g. "Crawling table orders".
      spark.sparkContext().setJobDescription(getJobDescription());
      DataFrameReader reader = spark.read();
      // Every option is set on this one reader before getJDBCReader loads from it, so fetch size,
      // partitioning and schema options apply in both reader branches.
      setJDBCReaderProperties(reader);
      setCustomSchema(reader);
      String query = getSparkQuery();
      LOG.info("Query to run " + query);
      Dataset<Row> jdbcDF = getJDBCReader(reader, query);
      // Dropped before writing so a split column marked as derived does not reach the target.
      jdbcDF = removeDerivedSplitColumnsIfAny(jdbcDF);
      DataWriter writer = new DataWriter(abstractJDBCOptions, spark, runTimeContext, jdbcDF);
      writer.writeData();
      status = true;
    } catch (Exception e) {
      // Exceptions end here, including the IWException from setJDBCReaderProperties, so the caller
      // sees only a false status.
      LOG.error(ExceptionUtils.getFullStackTrace(e));
      status = false;
    } finally {
      LOG.info("RDBMS Crawl JOB Finished " + spark.sparkContext().applicationId());
    }
    return status;
  }

  protected Dataset<Row> getJDBCReader(DataFrameReader reader, String query) {
    if (!abstractJDBCOptions.isUseIWJDCReader()) {
      // Built-in Spark JDBC path: the aliased query goes in as the table and the connection
      // properties as a Properties object.
      return reader.jdbc(
              abstractJDBCOptions.getConnectionDetails().getJdbcURL(),
              query,
              abstractJDBCOptions.getConnectionDetails().getJDBCProperties());
    } else {
      // Custom "iwjdbc" source: the same URL, query and properties are set as string options
      // instead, each property key and value converted with String.valueOf.
      reader.format("iwjdbc");
      reader.option("url", abstractJDBCOptions.getConnectionDetails().getJdbcURL());
      reader.option("dbtable", query);
      for (Map.Entry<Object, Object> entry :
          abstractJDBCOptions.getConnectionDetails().getJDBCProperties().entrySet()) {
        String key = String.valueOf(entry.getKey());
        String value = String.valueOf(entry.getValue());
        reader.option(key, value);
      }
      return reader.load();
    }
  }

  public Dataset<Row> removeDerivedSplitColumnsIfAny(Dataset<Row> jdbcDF) {
    // Both flags must be true; a derived split key on a table that is not split leaves the column
    // in place.
    if (this.abstractJDBCOptions.getSplitOptions().isSplitableTable()
        && this.abstractJDBCOptions.getSplitOptions().isDerivedSplitBy()) {
      jdbcDF = jdbcDF.drop(this.abstractJDBCOptions.getSplitOptions().getSplitByKey());
    }
    return jdbcDF;
  }

  public String getJobDescription() {
    StringBuilder jobDescription = new StringBuilder();
    jobDescription.append("Crawling table").append(" ").append(this.abstractJDBCOptions.getTargetTableName());
    return jobDescription.toString();
  }

  public void setJDBCReaderProperties(DataFrameReader reader) {
    try {
      reader.option(DRIVER, abstractJDBCOptions.getConnectionDetails().getJdbcDriver());
      // Fetch size comes from configuration scoped to this table's id, defaulting to "1000".
      reader.option(
          FETCH_SIZE,
          ConfigServiceFactory.getConfigService().getString(
              "rdbms_fetch_size", "1000", ConfigType.ENTITY, "table", tableId));

      // Spark's JDBC source needs partitionColumn, lowerBound, upperBound and numPartitions
      // together, so all four are set only for split tables.
      if (abstractJDBCOptions.getSplitOptions().isSplitableTable()) {
        reader.option(NUM_PARTITIONS, abstractJDBCOptions.getSplitOptions().getNumberOfSplits());
        reader.option(PARTITION_COLUMN, abstractJDBCOptions.getSplitOptions().getSplitByKey());

        // For numeric columns the bounds are widened to whole numbers, so "10.7" and "99.2" become
        // 10 and 100. Other column types, and a table without a stored schema, keep the bound
        // strings as given.
        if (customSchema != null && isNumericPartitionColumn(
            customSchema, abstractJDBCOptions.getSplitOptions().getSplitByKey())) {
          // new Double throws NumberFormatException for a non-numeric bound; the catch below
          // rethrows it as IWException.
          Double lowerBoundDouble =
              Math.floor(new Double(abstractJDBCOptions.getSplitOptions().getLowerBound()));
          Double upperBoundDouble =
              Math.ceil(new Double(abstractJDBCOptions.getSplitOptions().getUpperBound()));
          // longValue drops the fraction already removed by floor and ceil, so the option becomes
          // e.g. 10 rather than 10.0.
          reader.option(LOWER_BOUND, lowerBoundDouble.longValue());
          reader.option(UPPER_BOUND, upperBoundDouble.longValue());
        } else {
          reader.option(LOWER_BOUND, abstractJDBCOptions.getSplitOptions().getLowerBound());
          reader.option(UPPER_BOUND, abstractJDBCOptions.getSplitOptions().getUpperBound());
        }
      }

      /* Optional statement executed when each database session is opened */
      if(StringUtils.isNotEmpty(abstractJDBCOptions.getSessionInitStatement()) ) {
        reader.option("sessionInitStatement", abstractJDBCOptions.getSessionInitStatement());
      }
    } catch (Exception e) {
      LOG.error(e);
      throw new IWException(e);
    }
  }

  protected String getSparkQuery() {
    // Wraps the query as an aliased subquery, e.g. "SELECT a FROM t" becomes "(SELECT a FROM t)
    // iwTargetTable417", which the JDBC source accepts as its table.
    StringBuilder query =
        new StringBuilder().append("(").append(abstractJDBCOptions.getQuery()).append(") ")
            .append(getTargetTableName());
    return query.toString();
  }

  public void setCustomSchema(DataFrameReader reader) {
    if (customSchema != null) {
      String customSchemaString = getCustomSchemaString(customSchema);
      LOG.info("Custom schema " + customSchemaString);
      reader.option(CUSTOM_SCHEMA, customSchemaString);
    }
  }

  protected boolean isNumericPartitionColumn(JSONObject customSchema, String splitByKey) {
    // Parses the stored schema JSON as a Spark StructType.
    StructType structTypeSchema =
        (StructType) DataType.fromJson(customSchema.toJSONString());
    StructField[] columns = structTypeSchema.fields();
    for (StructField column : columns) {
      // The name match ignores case, so splitByKey "ID" matches column "id"; a match with a
      // non-numeric type, or no match, gives false.
      if (column.name().equalsIgnoreCase(splitByKey) && column.dataType() instanceof NumericType) {
        return true;
      }
    }
    return false;
  }

  public String getTargetTableName() {
    // Each call yields a possibly different alias, because the hash includes a random UUID.
    return "iwTargetTable" + getHashCodeOfTableName();
  }

  public int getHashCodeOfTableName() {
    // The MD5 hash code is taken modulo 1000 and made non-negative, so the suffix is always
    // between 0 and 999.
    return Math.abs(
        MD5Hash.digest(this.abstractJDBCOptions.getTargetTableName() + UUID.randomUUID())
            .hashCode()
            % 1000);
  }

  public String getCustomSchemaString(JSONObject schema) {
    // Builds Spark's customSchema text from the schema fields, e.g. fields id:integer and
    // amt:double give "id INTEGER,amt DOUBLE".
    JSONArray fields = (JSONArray) DistJobsUtil.getValueFromJsonObject(schema, "fields");
    List<String> fieldsString = new ArrayList<>();
    for (int i = 0; i < fields.size(); i++) {
      JSONObject field = (JSONObject) fields.get(i);
      String name = (String) DistJobsUtil.getValueFromJsonObject(field, "name");
      String type = (String) DistJobsUtil.getValueFromJsonObject(field, "type");

      fieldsString.add(name + " " + type.toUpperCase());
    }
    return String.join(",", fieldsString);
  }
}
