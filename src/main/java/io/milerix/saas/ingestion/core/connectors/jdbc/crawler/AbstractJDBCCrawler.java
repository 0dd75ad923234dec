/*
 * Runs one table crawl from a JDBC source through the lifecycle hooks of AbstractCrawler. preJob
 * opens dbConnection and computes upperBoundValue; later steps read both. shouldRunJob uses the
 * bound to skip CDC runs with nothing new. getCrawlOptions uses it to build the query and the last
 * ingested CDC value, and runs a min/max query on the connection to get split bounds. So preJob
 * has to succeed before options, splits or getNewTable are used, and closeResources releases the
 * connection at the end.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.crawler;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.datacrawler.AbstractJDBCOptions;
import io.milerix.saas.ingestion.core.connectors.jdbc.metacrawler.AbstractJDBCMetaCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.Helper;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.AbstractCrawler;
import io.milerix.saas.ingestion.core.job.ingest.data.SourceType;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.SyncType;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.JobType;
import io.milerix.saas.ingestion.core.job.utils.RunType;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractJDBCCrawler extends AbstractCrawler {

  public static final Logger LOG = Logger.getLogger(AbstractJDBCCrawler.class);
  /**
   * Upper limit of the CDC column for this run: computed in preJob, or taken from the table's
   * stored value for chunk-load jobs; empty means no new records.
   */
  protected String upperBoundValue;
  /**
   * Opened in preJob and shared by the split query and the meta crawl; closed only by
   * closeResources.
   */
  protected Connection dbConnection;

  public AbstractJDBCCrawler(JobArguments jobArguments) {
    super(jobArguments);
  }

  @Override
  public void setParams() {
    // The table options have to be on the job arguments before setDefaults runs.
    TableOptions tableOptions = getTableOptions(tableFromMetaStore);
    jobArguments.setTableOptions(tableOptions);
    setDefaults();
  }

  protected AbstractJDBCOptions.ConnectionDetails getConnectionDetails(
      Source.Connection connection) {

    AbstractJDBCOptions abstractJDBCOptions = new AbstractJDBCOptions();
    abstractJDBCOptions.setJobId(job.getId());
    abstractJDBCOptions.setTableId(tableFromMetaStore.getId());
    AbstractJDBCOptions.ConnectionDetails connectionDetails = abstractJDBCOptions.new ConnectionDetails();

    String jdbcDriver = connection.getDriverName();
    String jdbcURL = connection.getConnectionString();
    String encryptedPassword = connection.getPassword();
    String password = null;
    // The stored password is decrypted only when present; an empty one is passed on as null.
    if (StringUtils.isNotEmpty(encryptedPassword)) {
      password = EncryptionUtil.decryptPassword(encryptedPassword);
    }
    String userName = connection.getUsername();
    connectionDetails.setJdbcDriver(jdbcDriver);
    connectionDetails.setJdbcURL(jdbcURL);
    List<Source.Connection.ConnectionParameter> connectionParameters = connection.getConnectionParameters();
    // Credentials, the connection parameters and the proxy settings are merged into one JSON
    // array, wrapped under "jdbcConnectionProperties" and then turned into the additional JDBC
    // properties.
    JSONArray connectionProperties =
        CoreHelper.getConnectionProperties(
            userName,
            password,
            connectionParameters,
            job.getId(),
            tableFromMetaStore.getId(),
            jdbcDriver,
            proxyServerConfiguration);
    JSONObject connectionObject = new JSONObject();
    connectionObject.put("jdbcConnectionProperties", connectionProperties);
    connectionDetails.setAdditionalJDBCProperties(
        abstractJDBCOptions.getJDBCProperties(connectionObject));
    return connectionDetails;
  }

  @Override
  protected CrawlOptions getCrawlOptions(Table tableFromMetaStore, JSONObject crawlOptionsFromParams) {
    Table.Configuration configuration = tableFromMetaStore.getConfiguration();
    AbstractJDBCOptions abstractJDBCOptions = getGenericCrawlOptions(tableFromMetaStore, configuration);
    addLastIngestedCDCValue(tableFromMetaStore, abstractJDBCOptions);
    // Falls back to 100000 when neither the job nor the table configures
    // "error_record_cache_count".
    abstractJDBCOptions.setErrorRecordCacheCount(IngestionConfig.getIntFromTable(job, tableFromJob, "error_record_cache_count", 100000));
    AbstractJDBCOptions.SplitOptions splitOptions = getSplitOptions(configuration);
    if (splitOptions != null) {
      abstractJDBCOptions.setSplitOptions(splitOptions);
    } else {
      // Fallback when getSplitOptions returns null, i.e. there is no split key or the min/max
      // query gave no usable bounds.
      abstractJDBCOptions.setSplitOptions(abstractJDBCOptions.new SplitOptions("0", "1", null, "0", false, false));
    }

    return abstractJDBCOptions;
  }

  protected AbstractJDBCOptions getGenericCrawlOptions(Table tableFromMetaStore,
                                                       Table.Configuration configuration) {
    CrawlOptions crawlOptions = getCommonCrawlOptions();
    AbstractJDBCOptions abstractJDBCOptions = new AbstractJDBCOptions(crawlOptions);
    Source.Connection connection = source.getConnection();
    AbstractJDBCOptions.ConnectionDetails connectionDetails = getConnectionDetails(connection);
    abstractJDBCOptions.setSource(SourceType.RDBMS);
    abstractJDBCOptions.setQuery(getQuery(tableFromMetaStore));
    abstractJDBCOptions.setConnectionDetails(connectionDetails);
    // The job's own JDBC reader is used unless the table or job sets "use_iw_jdbc_reader" to
    // false.
    boolean useIWJDBCReader = IngestionConfig.getBooleanFromTable(job, tableFromJob, "use_iw_jdbc_reader", true);
    abstractJDBCOptions.setUseIWJDCReader(useIWJDBCReader);
    return abstractJDBCOptions;
  }

  protected void addLastIngestedCDCValue(Table tableFromMetaStore, CrawlOptions crawlOptions) {
    JobType jobType = CoreHelper.getJobType(job);
    io.milerix.saas.ingestion.core.job.ingest.utils.SourceType sourceType = CoreHelper.getSourceType(job);
    SyncType syncType = CoreHelper.getSyncType(tableFromMetaStore);
    UpdateStrategy updateStrategy = CoreHelper.getUpdateStrategy(tableFromMetaStore);
    // The CDC value is added only when the helper's rules for job type, source type, sync type and
    // update strategy call for it, and it is derived from the same upperBoundValue as the query.
    boolean addLastIngestedCDCValue =
        CrawlHelper.shouldAddLastIngestedCDCValue(jobType, sourceType, syncType, updateStrategy);
    crawlOptions.setAddLastIngestedCDCValue(addLastIngestedCDCValue);
    if (addLastIngestedCDCValue) {
      String lastIngestedCDCValue =
          CrawlHelper.getLastIngestedCDCValue(job, source, tableFromMetaStore, upperBoundValue);
      crawlOptions.setLastIngestedCDCValue(lastIngestedCDCValue);
    }
  }

  protected String getQuery(Table tableFromMetaStore) {

    // There are three cases: segments run as one job get a segment-aware query for all segments
    // (null id); one segment per job uses the first id from the arguments; other jobs get the
    // plain query.
    if (jobArguments.isSegmentLoadJob()) {
      if (jobArguments.isRunSegmentsAsSingleJob()) {
        return CrawlHelper.getQuery(
            job,
            source,
            tableFromMetaStore,
            getQueryGenerator(tableFromMetaStore, source),
            upperBoundValue,
            true,
            null);
      } else {
        // Only the first listed segment is used, and it must be a String or the cast fails.
        String segmentId = (String) jobArguments.getSegments().get(0);
        return CrawlHelper.getQuery(
            job,
            source,
            tableFromMetaStore,
            getQueryGenerator(tableFromMetaStore, source),
            upperBoundValue,
            true,
            segmentId);
      }
    }
    return CrawlHelper.getQuery(
        job,
        source,
        tableFromMetaStore,
        getQueryGenerator(tableFromMetaStore, source),
        upperBoundValue,
        false,
        null);
  }

  protected AbstractJDBCOptions.SplitOptions getSplitOptions(Table.Configuration configuration) {

    if (configuration.getSplitByKey() == null) {
      return null;
    }

    // The min/max query wraps the crawl query, so the split bounds cover only the rows this run
    // will read.
    String query = getQuery(tableFromMetaStore);
    String minMaxQuery = getQueryGenerator(tableFromMetaStore, source).getMinMaxQuery(query);
    return getGenericSplitOptions(configuration, minMaxQuery);
  }

  protected AbstractJDBCOptions.SplitOptions getGenericSplitOptions(Table.Configuration configuration,
                                                String minMaxQuery) {
    Table.Configuration.SplitByKey splitByKey = configuration.getSplitByKey();
    AbstractJDBCOptions.SplitOptions splitOptions = new AbstractJDBCOptions().new SplitOptions();
    LOG.info("MIN MAX Query : " + minMaxQuery);
    ResultSet resultSet = null;

    String lowerBound = "";
    String upperBound = "";
    try {
      resultSet = JdbcUtils.executeQuery(dbConnection, minMaxQuery);
      // Column 1 is read as the lower bound and column 2 as the upper bound. With no row both stay
      // "".
      if (resultSet.next()) {
        lowerBound = resultSet.getString(1);
        upperBound = resultSet.getString(2);
      }
    } catch (SQLException e) {
      throw new IWException("Error while computing min,max value for the watermark column", e);
    } finally {
      JdbcUtils.closeResultSet(resultSet);
    }

    // The split count is the number of parallel connections configured for the job and table.
    int numberOfSplits = CrawlHelper.getNumberOfConnections(job, tableFromMetaStore);

    splitOptions.setLowerBound(lowerBound);
    splitOptions.setNumberOfSplits(Integer.toString(numberOfSplits));
    splitOptions.setUpperBound(upperBound);
    splitOptions.setSplitByKey(splitByKey.getSplitColumn());
    splitOptions.setDerivedSplitBy(splitByKey.getDerivedSplit());
    splitOptions.setSplitableTable(true);

    // On an empty table MIN and MAX are NULL, getString returns null, and the null result sends
    // getCrawlOptions to its fallback split options.
    if (StringUtils.isEmpty(lowerBound) || StringUtils.isEmpty(upperBound)) {
      splitOptions = null;
    }
    return splitOptions;
  }

  @Override
  public boolean preJob() {
    try {
      // The connection is opened first because the upper bound is queried through it.
      dbConnection = getConnectionForDatabase(source);
      upperBoundValue =
              Helper.getUpperBoundValue(
                      dbConnection,
                      job,
                      tableFromMetaStore,
                      getQueryGenerator(tableFromMetaStore, source));
      // For "source_crawl_chunk_load" jobs a stored last ingested CDC value overrides the bound
      // just computed.
      if (job.getJobType().equalsIgnoreCase("source_crawl_chunk_load")
              && tableFromMetaStore.getLastIngestedCdcValue() != null) {
        upperBoundValue = tableFromMetaStore.getLastIngestedCdcValue();
      }
      // Any failure here is logged and reported as false instead of being thrown.
      synchSchema(getSyncSchemaStrategy());
    } catch (Exception e) {
      LOG.error("Error while running pre job steps.", e);
      return false;
    }
    return true;
  }

  @Override
  protected Table metaCrawl() {
    return getNewTable(tableFromMetaStore, job);
  }

  @Override
  public boolean shouldRunJob() {

    RunType runType = CrawlHelper.getRunType(job, tableFromMetaStore);

    // Example: a CDC run whose upper bound came back empty adds a note to the job summary and
    // returns false without consulting the parent rule.
    if (RunType.CDC.equals(runType) && StringUtils.isEmpty(upperBoundValue)) {
      ProgressUtil.addToJobSummary(
          job.getId(), "There are no new records to fetch so skipping the crawl.");
      return false;
    }

    return super.shouldRunJob();
  }

  protected AbstractQueryGenerator getQueryGenerator(Table tableFromMetaStore, Source source) {
    return ClassResolverFactory.getClassResolver(source, false)
        .getQueryGenerator(tableFromMetaStore, source);
  }

  /**
   * Builds a Table holding only the source's current columns, read over dbConnection, so preJob
   * must have opened it.
   */
  public Table getNewTable(Table tableFromMetaStore, Job job) {
    SourceDAOImpl sourceDAO = new SourceDAOImpl();

    Source source = sourceDAO.getSource(tableFromMetaStore.getSourceId());

    LOG.info(
        "Starting Meta-Crawl For table "
            + source.getName()
            + "."
            + tableFromMetaStore.getTableNameAtSource());

    Source.Connection conn = source.getConnection();
    conn.getSchema();

    Table table = new Table();

    AbstractQueryGenerator queryGenerator =
        ClassResolverFactory.getClassResolver(source, false)
            .getQueryGenerator(tableFromMetaStore, source);

    List<Column> sourceColumns =
        AbstractJDBCMetaCrawler.getSourceColsForTable(
            dbConnection, tableFromMetaStore, source, queryGenerator);
    table.setColumns(sourceColumns);

    return table;
  }

  /**
   * Unlike getConnectionDetails, this decrypts the password unconditionally, and the schema is
   * passed so the connection uses it.
   */
  public Connection getConnectionForDatabase(Source source) {

    Source.Connection connection = source.getConnection();

    String jdbcURL = connection.getConnectionString();
    String driver = connection.getDriverName();
    String user = connection.getUsername();
    String password = EncryptionUtil.decryptPassword(connection.getPassword());
    String dbSchema = connection.getSchema();
    Properties info = CoreHelper.getConnectionParametersAsProperties(
            connection.getConnectionParameters());
    addExtraConnectionProsForSource(source,info);
    return JdbcUtils.getDBConnection(driver, jdbcURL, user, password, dbSchema,info);
  }

  /**
   * Empty hook called before connecting; subclasses add source-specific properties to info here.
   */
  public void addExtraConnectionProsForSource(Source source, Properties info) {
  }

  @Override
  public boolean closeResources() {
    // Releases the connection opened in preJob and always reports true.
    JdbcUtils.closeConnection(dbConnection);
    return true;
  }
}
