/*
 * Crawls table and column metadata from a JDBC source and passes it to the metadata store in
 * batches. The constructor stores the job, source id and connection in static fields and sets the
 * progress share. runMetaCrawl then takes the job's tables that are not in ready state and opens
 * one connection per batch. For each table it resolves a query generator, reads the columns from
 * either a schema-crawl query's result-set metadata or DatabaseMetaData.getColumns, attaches
 * configuration, and importSchema stores the batch. Per-source precision, scale, keyword and path
 * settings are reloaded into static fields before each table's columns are read.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.metacrawler;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.metadata.AbstractMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataType;
import org.json.simple.JSONObject;

public class AbstractJDBCMetaCrawler extends AbstractMetaCrawler {

    /**
     * Match-all pattern passed as the table name pattern to getTables and as the column pattern to
     * getColumns.
     */
    protected static final String WILDCARD = "%";
    protected static final String COLUMN_WILDCARD = "%";
    protected static final String TABLE_NAME = "table";
    protected static final String TABLE_NAME_AT_SOURCE = "origTableName";
    protected static final String ID = "_id";
    public static final Logger LOG = Logger.getLogger(AbstractJDBCMetaCrawler.class);
    /**
     * Static, so every constructor call overwrites it and all instances in the JVM share it; the
     * values seen are those of the most recently built crawler.
     */
    protected static Job job;
    protected static Source.Connection connection;
    /**
     * Total progress share that runMetaCrawl splits across tables: 100, or 90 when the source asks
     * for row counts during the schema crawl.
     */
    protected static double progressFactor;
    /**
     * Filled by getTablesListToCrawlFromJob at the start of runMetaCrawl and getRowCount;
     * runMetaCrawl takes batches from it until it is empty.
     */
    protected static List<Table> tablesListToCrawlFromJob;
    protected static String sourceId;
    /**
     * Tables named in the job parameters. If this is null, the loop in getTablesListToCrawlFromJob
     * throws, the exception is caught there, and an empty list comes back.
     */
    protected List<Table> tablesCorrespondToJob;

    public static ConfigService configService = ConfigServiceFactory.getConfigService();

    /**
     * Path to an optional file of extra rename keywords, one per line; an empty value skips the
     * file read.
     */
    public static final String KEYWORDS_TO_BE_RENAMED_FILEPATH = configService.getString("keywords_to_be_renamed_filepath", "");
    /**
     * Comma-separated object types given to getTables unless the source sets
     * database_object_types.
     */
    public static final String DATABASE_OBJECT_TYPES_DEFAULT = configService.getString("database_object_types_default", "TABLE,VIEW,SYNONYM");

    public static final String DEFAULT_KEYWORDS_TO_BE_RENAMED = configService.getString("default_keywords_to_be_renamed", "USING");
    public static final Integer SAMPLE_DATA_ROW_COUNT_DEFAULT = configService.getInteger("sample_Data_row_count_default", 100);
    /**
     * These five are set only by getSourceLevelconfs and stay null until its first call;
     * getSourceColsForTable calls it before reading any of them.
     */
    public static List<String> dataTypesWithPrecisionScale = null;
    public static Integer defaultPrecision;
    public static Integer defaultScale;
    public static String[] defaultKeywordsToBeRenamedArray = null;
    public static Boolean shouldUseQuery = null;

    public AbstractJDBCMetaCrawler(Job job, Source source) {
        this(job, source, new Table());
    }

    /**
     * The table argument only gets its source id filled when it has none; the crawler does not
     * keep it. The progress share is fixed here from the get_row_count_during_schema_crawl source
     * setting.
     */
    public AbstractJDBCMetaCrawler(Job job, Source source, Table table) {
        super(source);

        this.job = job;
        this.sourceId = this.job.getEntityId();
        tablesCorrespondToJob = DAOHelper.getTablesFromJobTables(job.getParams().getTables());
        // The start message goes to the job summary only when the job lists no tables.
        if (tablesCorrespondToJob == null || tablesCorrespondToJob.isEmpty()) {
            ProgressUtil.addToJobSummary(job.getId(), "Starting metadata crawl for Source : " + source.getName());
        }
        connection = source.getConnection();
        if(table.getSourceId() == null)
            table.setSourceId(sourceId);
        Boolean getRowCount = IngestionConfig.getBooleanFromSource(job, "get_row_count_during_schema_crawl", false);
        progressFactor = 100;
        if (getRowCount) {
            progressFactor = 90;
        }
    }

    /**
     * Keeps every job table whose state is not "ready", compared ignoring case; a table with null
     * state is kept. A ready table is only reported to the log and the job summary, because its
     * metadata must be truncated before a re-crawl. Any exception is printed, and the tables
     * collected so far are returned.
     */
    protected List<Table> getTablesListToCrawlFromJob(Source source) {
        List<Table> tablesToCrawl = new ArrayList<>();
        try {
            for (Table table : tablesCorrespondToJob) {
                if (table.getState()!=null &&table.getState().equalsIgnoreCase("ready")) {
                    String logMessage = "Table : " + table.getTableNameAtSource() + " is in ready state. You need to truncate and reCrawl the metadata";
                    LOG.info(logMessage);
                    ProgressUtil.addToJobSummary(job.getId(), logMessage);
                } else {
                    tablesToCrawl.add(table);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tablesToCrawl;
    }

    /**
     * Reloads the source's settings, builds the rename keyword list, and reads the table's columns
     * by the configured path. Audit columns are appended and the deleted-column default is set
     * only after the source columns are in the list.
     */
    public static List<Column> getSourceColsForTable(Connection conn, Table tableToCrawl, Source source, AbstractQueryGenerator queryGenerator) {
        getSourceLevelconfs(source);

        // The LinkedHashSet drops duplicates between config and file keywords and keeps the config
        // keywords first; e.g. config USING plus a file with USING and ORDER gives [USING, ORDER].
        LinkedHashSet<String> totalKeywordsToBeRenamedSet = new LinkedHashSet<>(Arrays.asList(defaultKeywordsToBeRenamedArray));
        if(!StringUtils.isEmpty(KEYWORDS_TO_BE_RENAMED_FILEPATH)) {
            try {
                // A missing or unreadable file is logged as a warning, and the crawl goes on with
                // the config keywords only. Lines are added as read, without trimming.
                totalKeywordsToBeRenamedSet.addAll(FileUtils.readLines(new File(KEYWORDS_TO_BE_RENAMED_FILEPATH)));
            } catch (IOException e) {
                LOG.warn(ExceptionUtils.getStackTrace(e));
            }
        }
        List<Column> columnsList = new ArrayList<>();
        List<Column> sourceColumnList;
        // Unboxed here, so it relies on getSourceLevelconfs having just set it; the setting
        // defaults to true, the query path.
        if (shouldUseQuery) {
            sourceColumnList = getSourceColumnsUsingQuery(conn, tableToCrawl,
                    dataTypesWithPrecisionScale, defaultPrecision, defaultScale, new ArrayList<>(totalKeywordsToBeRenamedSet), source, queryGenerator);
        } else {
            sourceColumnList = getSourceColumnsUsingDbmd(conn, tableToCrawl,
                    dataTypesWithPrecisionScale, defaultPrecision, defaultScale, new ArrayList<>(totalKeywordsToBeRenamedSet), source);
        }
        columnsList.addAll(sourceColumnList);
        MetaCrawlUtils.addAuditColumns(columnsList, tableToCrawl);
        MetaCrawlUtils.addDeletedDefaultValue(columnsList);
        return columnsList;
    }

    private static void getSourceLevelconfs(Source source) {

        // Every call reloads the settings of the source passed in, so each source crawls with its
        // own values.
        // These are java.sql.Types codes as strings; the default "2,3" is NUMERIC and DECIMAL.
        // Only these types get their precision and scale normalized.
        dataTypesWithPrecisionScale = Arrays.asList(configService.getString("data_types_with_precision_scale", "2,3", ConfigType.ENTITY, "source", source.getId()).split(","));

        defaultPrecision = configService.getInteger("default_precision", 38, ConfigType.ENTITY, "source", source.getId());

        defaultScale = configService.getInteger("default_scale", 18, ConfigType.ENTITY, "source", source.getId());
        defaultKeywordsToBeRenamedArray = configService
                .getString("keywords_to_be_renamed", DEFAULT_KEYWORDS_TO_BE_RENAMED, ConfigType.ENTITY, "source", source.getId()).split(",");
        shouldUseQuery = configService.getBoolean("use_query_for_meta_crawl_generic_jdbc", true, ConfigType.ENTITY, "source", source.getId());
    }

    /**
     * Runs the generator's schema-crawl query and reads only the result set's metadata, never its
     * rows, so the column list is whatever the query selects. Any failure is logged with the table
     * name and wrapped in IWException, and the result set is closed in every case.
     */
    public static List<Column> getSourceColumnsUsingQuery(Connection conn, Table finalTable, List<String> dataTypesWithPrecisionScale, int defaultPrecision,
                                                          int defaultScale, List<String> keywordsToBeRenamed, Source source, AbstractQueryGenerator queryGenerator) {
        ResultSet rs = null;
        List<Column> sourceColumnList;
        try {
                sourceColumnList = new ArrayList<>();
            // For generic JDBC sources, the first character of the source's quoted identifier goes
            // to the generator before the query is built; an empty identifier throws here and
            // surfaces as IWException.
            if (source.getSourceType().equalsIgnoreCase(SourceType.GENERIC_JDBC.toString())) {
                char quoteChar = source.getQuotedIdentifier().charAt(0);
                queryGenerator.setQuoteChar(quoteChar);
            }
                String sqlToGetMetadata = queryGenerator.getSchemaCrawlQuery();
                LOG.info("Schema crawl query " + sqlToGetMetadata);
                rs = JdbcUtils.executeQuery(conn, sqlToGetMetadata);
                ResultSetMetaData rsmd = rs.getMetaData();
                addColumnsToTable(finalTable, dataTypesWithPrecisionScale, defaultPrecision, defaultScale, keywordsToBeRenamed,
                        sourceColumnList, rsmd, source);
        } catch (Exception e) {
            LOG.error("Error while fetching source columns for table : " + CrawlHelper.getUniqueSourceTableNameForLog(finalTable));
            throw new IWException(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        return sourceColumnList;
    }

    /**
     * Turns each result-set column, in order from index 1, into a Column. The target type comes
     * from the source's supported-datatype map when the source type is listed there. Otherwise it
     * is derived from the Spark Catalyst type for that type, precision, scale and sign. An
     * exception on any column is logged with the column name and rethrown, so one bad column fails
     * the whole table.
     */
    private static void addColumnsToTable(Table finalTable, List<String> dataTypesWithPrecisionScale, int defaultPrecision, int defaultScale, List<String> keywordsToBeRenamed, List<Column> sourceColumnList, ResultSetMetaData rsmd, Source source) throws Exception {
        List<Source.SupportedDatatype> dataTypesList = source.getSupportedDatatypes();
        Map<Integer, Integer> dataTypesMapping = new HashMap<>();
        for (Source.SupportedDatatype supportedDatatype : dataTypesList) {
            // If two entries share a source type, the later one wins.
            dataTypesMapping.put(supportedDatatype.getSqlType(), supportedDatatype.getTargetSqlType());
        }
        for (int rsmdIndex = 1; rsmdIndex <= rsmd.getColumnCount(); rsmdIndex++) {

            String columnNameAtSource = "";
            try {
                columnNameAtSource = rsmd.getColumnName(rsmdIndex);
                String columnName = columnNameAtSource;

                columnName = getRenamedColumnIfRequired(keywordsToBeRenamed, rsmdIndex, columnName);

                int sourceSqlType = rsmd.getColumnType(rsmdIndex);
                int sourceScale = rsmd.getScale(rsmdIndex);
                int sourcePrecision = rsmd.getPrecision(rsmdIndex);
                int colSize = rsmd.getColumnDisplaySize(rsmdIndex);
                boolean signed = rsmd.isSigned(rsmdIndex);
                int targetSqlType;
                if (dataTypesMapping.containsKey(sourceSqlType)) {
                    targetSqlType = dataTypesMapping.get(sourceSqlType);
                } else {
                    DataType sparkType = MetaCrawlUtils.getCatalystType(sourceSqlType, sourcePrecision, sourceScale, signed);
                    targetSqlType = MetaCrawlUtils.getTargetSqlType(sparkType);
                }
                Column sourceColObj = new Column();
                sourceColObj.setColumnName(columnName);
                sourceColObj.setColumnNameAtSource(columnNameAtSource);
                sourceColObj.setSourceSqlType(MetaCrawlUtils.getModifiedSQLType(sourceSqlType));
                sourceColObj.setSourcePrecision(sourcePrecision);
                sourceColObj.setSourceScale(sourceScale);


                int targetScale = sourceScale;
                int targetPrecision = sourcePrecision;

                // Only types listed in data_types_with_precision_scale are normalized, matched as
                // the decimal string of the java.sql.Types code; other types keep the raw
                // precision and scale as targets. Precision is fixed first because the scale check
                // compares against it.
                if (dataTypesWithPrecisionScale.contains(String.valueOf(sourceSqlType))) {

                	targetPrecision = getTargetPrecision(columnNameAtSource, defaultPrecision,
                			targetPrecision);

                	targetScale = getTargetScale(columnNameAtSource, defaultScale, targetScale,
                			targetPrecision);
                }

                sourceColObj.setTargetPrecision(String.valueOf(targetPrecision));
                sourceColObj.setTargetScale(String.valueOf(targetScale));
                sourceColObj.setTargetSqlType(MetaCrawlUtils.getModifiedSQLType(targetSqlType));
                sourceColObj.setAuditCol(false);
                sourceColObj.setColumnSize(colSize);
                sourceColumnList.add(sourceColObj);
            } catch (Exception e) {
                LOG.error("Error while fetching column " + columnNameAtSource + ": " + e);
                throw e;
            }

        }
    }

	/**
	 * A scale outside 0..38 becomes the default. Then, when the scale exceeds the precision and
	 * the precision is below the default scale, the scale becomes 0. With a default scale of 18:
	 * precision 10, scale 12 gives 0; precision 38, scale -127 gives 18; precision 20, scale 25
	 * stays 25 because 20 is not below 18.
	 */
	private static int getTargetScale(String columnNameAtSource,
			int defaultScale, int targetScale, int targetPrecision) {
		if(targetScale<0 || targetScale> 38 ){
		    LOG.info("Scale of " + columnNameAtSource + " is "+targetScale + " .Hence applying default scale to " +defaultScale);
		    targetScale = defaultScale;
		}
		if(targetScale>targetPrecision && targetPrecision<defaultScale){
		    LOG.info("Target scale is greater than target precision and precision is less than default scale, hence making target scale as 0");
		    targetScale = 0;
		}

		return targetScale;
	}

	/**
	 * A precision of zero, below zero or above 38 becomes the default; e.g. 0 with default 38
	 * gives 38, while 12 stays 12.
	 */
	private static int getTargetPrecision(String columnNameAtSource,
			int defaultPrecision, int targetPrecision) {
		if(targetPrecision<=0 || targetPrecision> 38 ){
		    LOG.info("Precision of " + columnNameAtSource + " is "+targetPrecision+ ". Hence applying default precision to " +defaultPrecision);
		    targetPrecision = defaultPrecision;
		}

		return targetPrecision;
	}

    /**
     * Renames when the name has special characters per MetaCrawlUtils or its upper-cased form is
     * in the keyword list, so list entries match only when written in upper case. The index is the
     * column's 1-based position and is passed on to the rename.
     */
    private static String getRenamedColumnIfRequired(List<String> keywordsToBeRenamed, int index, String columnName) {
		if (MetaCrawlUtils.hasSpecialCharacters(columnName) || keywordsToBeRenamed.contains(columnName.toUpperCase())) {
            columnName = MetaCrawlUtils.rename(columnName, index);
        }
		return columnName;
	}

    /**
     * When the table name contains the schema name anywhere, ignoring case, everything up to and
     * including the first dot is cut and backticks are removed; e.g. schema sales and
     * `sales`.`orders` give orders. A match with no dot keeps the whole name minus backticks,
     * since indexOf gives -1 and the substring starts at 0. Any other name is returned untouched,
     * backticks included.
     */
    public static String formatTableName(String schemaName, String tableName) {
        if (org.apache.commons.lang.StringUtils.containsIgnoreCase(tableName, schemaName)) {
            int firstIndex = tableName.indexOf('.');
            return tableName.substring(firstIndex + 1).replace("`", "");
        } else {
            return tableName;
        }
    }

    /**
     * Opens a new connection on each call from the source's connection settings, with the stored
     * password decrypted. Subclass properties are added after the configured connection
     * parameters, so a subclass can replace them. The caller owns the returned connection and must
     * close it.
     */
    public Connection getConnectionForDatabase(Source source) {
        Source.Connection connection = source.getConnection();
        String jdbcURL = connection.getConnectionString();
        String driver = connection.getDriverName();
        String user = connection.getUsername();
        String password = EncryptionUtil.decryptPassword(connection.getPassword());
        String dbSchema = connection.getSchema();
        Properties info = CoreHelper.getConnectionParametersAsProperties(connection.getConnectionParameters());
        addExtraConnectionProsForSource(source, info);
        return JdbcUtils.getDBConnection(driver, jdbcURL, user, password, dbSchema, info);
    }

    /**
     * No-op hook, called by getConnectionForDatabase after the configured parameters are loaded
     * into info; subclasses put driver-specific properties there.
     */
    public void addExtraConnectionProsForSource(Source source, Properties info) {}

    /**
     * Lists table names in the source's schema over a fresh connection, which is closed in
     * finally. Names go into a PriorityQueue, so poll and peek return them in natural string order
     * while iteration order is not sorted; a name returned twice is kept twice. Any failure is
     * logged and reported as an IWException with a generic message.
     */
    protected Queue<String> getAllTablesListFromSchema() throws SQLException {
        // The schema is read from the static connection field, which holds the source of the most
        // recently constructed crawler.
        String dbSchema = connection.getSchema();
        Connection conn = getConnectionForDatabase(source);
        Queue<String> tableNameList = new PriorityQueue<>();
        if (org.apache.commons.lang.StringUtils.isNotEmpty(dbSchema)) {
            // Trimmed so that stray spaces in the configured schema do not break the getTables
            // filter or the strict comparison below.
            dbSchema = dbSchema.trim();
        }
        DatabaseMetaData dbmd = null;
        try {
            dbmd = conn.getMetaData();
            ResultSet tableres = null;
            tableres = getTablesListFromDbmd(dbmd, dbSchema);
            // With the strict check on, a table is kept only when the column of the getTables row
            // that the schema was matched on (TABLE_CAT with useCatalogs, else TABLE_SCHEM) equals
            // the schema exactly, case included.
            boolean strictCheckForSchemaName = configService.getBoolean("strict_schema_name_checks", false, ConfigType.ENTITY, "source", sourceId);
            while (tableres.next()){
                if(strictCheckForSchemaName) {
                    if (StringUtils.equals(tableres.getString(Boolean.TRUE.equals(source.getUseCatalogs()) ? "TABLE_CAT" : "TABLE_SCHEM"), dbSchema)) {
                        tableNameList.add(tableres.getString("TABLE_NAME"));
                    }
                }
                else{
                    tableNameList.add(tableres.getString("TABLE_NAME"));
                }
            }
            JdbcUtils.closeResultSet(tableres);
        } catch (Exception e) {
            LOG.error(org.apache.commons.lang.exception.ExceptionUtils.getStackTrace(e));
            throw new IWException("Error while getting tables list from database");
        } finally {
            JdbcUtils.closeConnection(conn);
        }
        return tableNameList;
    }

    /**
     * Object types come from the per-source database_object_types setting, split on commas without
     * trimming. An empty schema means no catalog or schema filter. With useCatalogs set, the
     * schema value is passed as the catalog; otherwise it is passed as the schema pattern, where
     * JDBC treats % and _ as wildcards.
     */
    protected ResultSet getTablesListFromDbmd(DatabaseMetaData dbmd, String dbSchema) throws SQLException {
        String[] supportedDbObjectTypes = configService.getString("database_object_types", DATABASE_OBJECT_TYPES_DEFAULT, ConfigType.ENTITY, "source", source.getId()).split(",");

        if (org.apache.commons.lang.StringUtils.isEmpty(dbSchema)) {
            return dbmd.getTables(null, null, WILDCARD, supportedDbObjectTypes);
        } else if (source.getUseCatalogs() != null && source.getUseCatalogs()) {
            return dbmd.getTables(dbSchema, null, WILDCARD, supportedDbObjectTypes);
        } else {
            return dbmd.getTables(null, dbSchema, WILDCARD, supportedDbObjectTypes);
        }
    }

    /**
     * The cluster context and crawl options are not used; both entry points run the same crawl.
     */
    @Override
    protected Boolean runMetaCrawl(RunTimeContext runTimeContextOnCluster, JSONObject crawlOptionsFromParams) {
        return runMetaCrawl();
    }

    /**
     * For each batch, one connection is opened, each table is crawled, the connection is closed,
     * and the crawled tables are imported together. A table that fails makes the final result
     * false but does not stop the others. An exception anywhere in a batch returns false at once,
     * and batches imported before it stay imported.
     */
    @Override
    protected Boolean runMetaCrawl() {
        Boolean metaCrawlStatus = true;
        tablesListToCrawlFromJob = getTablesListToCrawlFromJob(source);
        source.getTables();
        // Each crawled table adds an equal share; e.g. 90 with 3 tables adds 30 per table. With no
        // tables, the double division gives Infinity rather than an exception, the loop never
        // runs, and true is returned.
        double progressFactorPerTable = progressFactor / tablesListToCrawlFromJob.size();
        ProgressUtil.addToJobSummary(job.getId(),"Total Number Of Database Objects To Crawl " + tablesListToCrawlFromJob.size());
        // The loop ends only when the list is empty, so getBatchTablesList must take each batch's
        // tables out of it.
        while (!tablesListToCrawlFromJob.isEmpty()) {
            try {
                int batchSize = getBatchSize();
                List<Table> tablesToCrawlInBatch = MetaCrawlUtils.getBatchTablesList(tablesListToCrawlFromJob, batchSize);
                LOG.info("Started crawling batch of size " + batchSize);
                List<Table> tables = new ArrayList<>();
                Connection conn = getConnectionForDatabase(source);
                LocalDateTime start = LocalDateTime.now();
                for (Table tableToCrawl : tablesToCrawlInBatch) {
                    Table table = generateTableJson(conn, tableToCrawl, source);
                    if (table != null) {
                        tables.add(table);
                        ProgressUtil.updateProgress(job.getId(), progressFactorPerTable);
                        ProgressUtil.addToJobSummary(job.getId(), "Crawled Metadata for " + tableToCrawl.getTableName());
                    } else {
                        metaCrawlStatus = false;
                    }
                }
                LocalDateTime end = LocalDateTime.now();
                // Duration.get(SECONDS) gives whole seconds only; the nanosecond part is dropped.
                LOG.debug("Batch crawl finished. Batch crawl time taken = " + Duration.between(start,end).get(ChronoUnit.SECONDS));
                JdbcUtils.closeConnection(conn);

                start = LocalDateTime.now();
                // Only tables that crawled without error are imported, so a batch in which every
                // table failed imports an empty list.
                MetaCrawlUtils.importSchema(source, tables);
                end = LocalDateTime.now();
                LOG.debug("Import schema finished. Import schema time taken = " + Duration.between(start,end).get(ChronoUnit.SECONDS));

            } catch (Exception e) {
                e.printStackTrace();
                LOG.info("Error while Running metacrawl");
                return false;
            }
        }
        return metaCrawlStatus;
    }

    /**
     * Builds the full table entry on the same Table object it returns: columns, default
     * configuration, subclass properties and config, the jTDS flag, and the table name reset to
     * its name at source. Any exception is logged and added to the job summary, and null is
     * returned, which runMetaCrawl counts as a failed table.
     */
    private Table generateTableJson(Connection conn, Table tableToCrawl, Source source) {
        try {
            AbstractQueryGenerator queryGenerator = ClassResolverFactory.getClassResolver(source, false).getQueryGenerator(tableToCrawl, source);
            List<Column> sourceColumns = getSourceColsForTable(conn, tableToCrawl, source, queryGenerator);

            tableToCrawl.setSourceId(sourceId);
            Table.Configuration defaultConfiguration = MetaCrawlUtils.getDefaultConfiguration(tableToCrawl, source);
            // When the connection has any TPT setting and the default configuration leaves JDBC
            // unset, JDBC is turned off explicitly.
            if(source.getConnection().getEnableTpt()!=null && defaultConfiguration.getJdbcEnabled()==null) {
                defaultConfiguration.setJdbcEnabled(Boolean.FALSE);
            }
            tableToCrawl.setConfiguration(defaultConfiguration);
            tableToCrawl.setColumns(sourceColumns);
            addTableProperties(conn, tableToCrawl);
            addConnectorSpecificConfig(tableToCrawl);
            boolean isJtdsDriver = false;
            // Exact driver class-name match, ignoring case; any other driver leaves the flag
            // false.
            if(source.getConnection().getDriverName().equalsIgnoreCase("net.sourceforge.jtds.jdbc.Driver")){
                isJtdsDriver = true;
            }
            tableToCrawl.setJtdsDriver(isJtdsDriver);
            // Runs after the hooks, so any table name they set is replaced by the name at source.
            tableToCrawl.setTableName(tableToCrawl.getTableNameAtSource());
            tableToCrawl.setMetaCrawlPerformed(true);
            return tableToCrawl;
        } catch (Exception e) {
            LOG.error("Error while crawling metadata for " + CrawlHelper.getUniqueSourceTableNameForLog(tableToCrawl), e);
            ProgressUtil.addToJobSummary(job.getId(), "Error while crawling metadata for " + CrawlHelper.getUniqueSourceTableNameForLog(tableToCrawl));
        }
        return null;
    }

    @Override
    protected void generateSampleData() {
        // Subclasses should override
    }

    /**
     * Called by generateTableJson with the batch's open connection, after columns and
     * configuration are set on the table.
     */
    protected void addTableProperties(Connection conn, Table table) {
        // Subclasses should override
    }

    /**
     * Called by generateTableJson right after addTableProperties; a no-op here.
     */
    protected void addConnectorSpecificConfig(Table defaultConfiguration) {
    }

    /**
     * Recomputes the non-ready job tables and queries each one's row count over a single
     * connection, which is closed in finally. Per-table errors are caught inside setRowCount, so
     * one table does not stop the rest; only a connection or summary failure reaches the catch
     * here and ends the pass.
     */
    @Override
    protected void getRowCount() {
        tablesListToCrawlFromJob = getTablesListToCrawlFromJob(source);
        Connection conn = null;
        try {
            conn = getConnectionForDatabase(source);
            ProgressUtil.addToJobSummary(job.getId(), "Fetching row count of the tables");
            for (Table table : tablesListToCrawlFromJob) {
                setRowCount(conn, table);
            }
            ProgressUtil.addToJobSummary(job.getId(), "Fetched row count of the tables");
        } catch (Exception e) {
            e.printStackTrace();
            ProgressUtil.addToJobSummary(job.getId(), "Error while getting row count.");
        } finally {
            JdbcUtils.closeConnection(conn);
        }
    }

    /**
     * The generator's row-count query must return a column named tableRowCount, and the value from
     * its first row is stored against the table id. An empty query skips the table and stores
     * nothing; a query with no rows stores 0. Errors are logged, not rethrown.
     */
    private void setRowCount(Connection conn, Table table) {
        try {
            AbstractQueryGenerator queryGenerator = ClassResolverFactory.getClassResolver(source, false).getQueryGenerator(table, source);
            long rowCount = 0;
            connection.getSchema();

            String rowCountQuery = queryGenerator.getRowCountQuery();
            if (org.apache.commons.lang.StringUtils.isNotEmpty(rowCountQuery)) {
                ResultSet resultset = JdbcUtils.executeQuery(conn, rowCountQuery);
                if (resultset.next()) {
                    rowCount = resultset.getLong("tableRowCount");
                }
                MetaCrawlUtils.setTableRowCount(table.getId(), rowCount);
            }
        } catch (Exception e) {
            LOG.error("Error while getting row count for table " + CrawlHelper.getUniqueSourceTableNameForLog(table));
            LOG.error(org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(e));
        }
    }

	/**
	 * Reads the table's columns from DatabaseMetaData.getColumns and applies the same type mapping
	 * and precision and scale rules as addColumnsToTable. Here precision is COLUMN_SIZE, scale is
	 * DECIMAL_DIGITS, and every column is treated as unsigned for the Catalyst lookup. Any column
	 * failure aborts the table with an IWException, and the result set is closed in every case.
	 */
	protected static List<Column> getSourceColumnsUsingDbmd(Connection conn, Table finalTable, List<String> dataTypesWithPrecisionScale,
			int defaultPrecision, int defaultScale, List<String> keywordsToBeRenamed, Source source) {
		List<Column> sourceColumnList = new ArrayList<>();
		ResultSet rs = null;
		// Empty schema and catalog become null, which JDBC reads as no filter on that criterion;
		// an empty string would instead match only objects without a schema or catalog.
		String dbSchema = org.apache.commons.lang.StringUtils.isEmpty(finalTable.getSchemaNameAtSource()) ? null : finalTable.getSchemaNameAtSource();
		String catalog = org.apache.commons.lang.StringUtils.isEmpty(finalTable.getCatalogName()) ? null : finalTable.getCatalogName();
		// The table name is a getColumns pattern, so % or _ in it act as wildcards.
		String tableName = finalTable.getTableNameAtSource();
		List<Source.SupportedDatatype> dataTypesList = source.getSupportedDatatypes();
		Map<Integer, Integer> dataTypesMapping = new HashMap<>();
		for (Source.SupportedDatatype supportedDatatype : dataTypesList) {
			dataTypesMapping.put(supportedDatatype.getSqlType(), supportedDatatype.getTargetSqlType());
		}
		DatabaseMetaData dbmd = null;
		try {
			dbmd = conn.getMetaData();
			rs = dbmd.getColumns(catalog, dbSchema, tableName, COLUMN_WILDCARD);
			int columnCount = 0;
			while (rs.next()) {
				// Incremented before use, so the first row is 1, matching the 1-based index that
				// the query path passes to rename.
				columnCount++;

				String columnNameAtSource = "";
				try {
					columnNameAtSource = rs.getString("COLUMN_NAME");
					String columnName = columnNameAtSource;
					if (MetaCrawlUtils.hasSpecialCharacters(columnName) || keywordsToBeRenamed.contains(columnName.toUpperCase())) {
						columnName = MetaCrawlUtils.rename(columnName, columnCount);
					}
					int sourceSqlType = rs.getInt("DATA_TYPE");
                    int columnSize = rs.getInt("COLUMN_SIZE");
                    String decimalDigits = String.valueOf(rs.getObject("DECIMAL_DIGITS"));
                    int sourcePrecision = columnSize;
                    int sourceScale = 0;
                    if(decimalDigits!=null && decimalDigits!="null")
                        sourceScale = Integer.parseInt(decimalDigits);
					boolean signed = false;
					MetaCrawlUtils.isDateTime(sourceSqlType);
					int targetSqlType;
					if (dataTypesMapping.containsKey(sourceSqlType)) {
						targetSqlType = dataTypesMapping.get(sourceSqlType);
					} else {
						DataType sparkType = MetaCrawlUtils.getCatalystType(sourceSqlType, sourcePrecision, sourceScale, signed);
						targetSqlType = MetaCrawlUtils.getTargetSqlType(sparkType);
					}
					Column sourceColObj = new Column();
					sourceColObj.setColumnName(columnName);
					sourceColObj.setColumnNameAtSource(columnNameAtSource);
					sourceColObj.setSourceSqlType(MetaCrawlUtils.getModifiedSQLType(sourceSqlType));
					sourceColObj.setSourcePrecision(sourcePrecision);
					sourceColObj.setSourceScale(sourceScale);


                    int targetScale = sourceScale;
                    int targetPrecision = sourcePrecision;

					// Same order as getTargetPrecision then getTargetScale, because the last check
					// compares scale against the fixed precision. E.g. NUMERIC with COLUMN_SIZE 0
					// and DECIMAL_DIGITS -127, under defaults 38 and 18, becomes precision 38 and
					// scale 18.
					if (dataTypesWithPrecisionScale.contains(String.valueOf(sourceSqlType))) {

						if (targetPrecision <= 0 || targetPrecision >38) {
							LOG.info("Precision of " + columnNameAtSource + " is " + targetPrecision + ". Hence applying default precision to " + defaultPrecision);
							targetPrecision = defaultPrecision;
						}

						if (targetScale < 0 || targetScale > 38) {
							LOG.info("Scale of " + columnNameAtSource + " is "+targetScale + " .Hence applying default scale to " +defaultScale);
							targetScale = defaultScale;
						}

						 if(targetScale>targetPrecision && targetPrecision<defaultScale){
							LOG.info("Target scale is greater than target precision and precision is less than " +
									"default scale, hence making target scale as 0");
							targetScale = 0;
						}

					}

					sourceColObj.setTargetPrecision(String.valueOf(targetPrecision));
					sourceColObj.setTargetScale(String.valueOf(targetScale));
					sourceColObj.setTargetSqlType(MetaCrawlUtils.getModifiedSQLType(targetSqlType));
					sourceColObj.setAuditCol(false);
					sourceColObj.setColumnSize(columnSize);
					sourceColumnList.add(sourceColObj);
				} catch (Exception e) {
					LOG.error("Error while fetching column " + columnNameAtSource + ": " + e);
					throw e;
				}

			}
		} catch (Exception e) {
			LOG.error("Error while fetching source columns for table : " + CrawlHelper.getUniqueSourceTableNameForLog(finalTable));
			throw new IWException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return sourceColumnList;
	}

    /**
     * Uses the same resolver call as generateTableJson and setRowCount, so a table from the
     * metadata store gets the same generator as during the crawl.
     */
    @Override
    protected AbstractQueryGenerator getQueryGenerator(Table tableFromMetaStore) {
        return ClassResolverFactory.getClassResolver(source, false).getQueryGenerator(tableFromMetaStore, source);
    }
}
