/*
 * Abstract base for a table crawl controller. The constructor copies the job's arguments into
 * fields. runJob can start a data crawl, which resolves an AbstractDataCrawler from the source and
 * drives it through addListener, preJob, runJob, postJob, postJobActions and removeListener, and
 * it can then run an OPTIMIZE statement. getTableOptions combines the subclass's getCrawlOptions
 * with getCommonCrawlOptions, which derives the target paths, table names, save mode, partitioning
 * and segment settings from the metastore table and config. The static job field is overwritten by
 * every constructor and read by the static getSourceFileDetails, so an instance must be built
 * before that method is called.
 */
package io.milerix.saas.ingestion.core.job.ingest.controller.cluster;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.notification.NotificationSender;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.HostType;
import io.milerix.saas.ingestion.core.job.ingest.utils.SaveMode;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.ingest.utils.StorageFormat;
import io.milerix.saas.ingestion.core.job.ingest.utils.SyncType;
import io.milerix.saas.ingestion.core.job.merge.data.Merger;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.pojo.TableOptimizeOptions;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.RunType;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.FilesIngestionAuditDAOImpl;
import io.milerix.saas.ingestion.dao.impl.MetricsTableIngestionDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.FilesIngestionAudit;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Subclasses supply setParams and getCrawlOptions, and they may override the hooks that return
 * true here, such as preJob, shouldRunJob and runStageData.
 */
public abstract class AbstractCrawler {

    public static final Logger LOG = Logger.getLogger(AbstractCrawler.class);
    /**
     * These defaults are read from the config service once, when the class loads, and are kept as
     * strings that are parsed where they are used.
     */
    public static final ConfigService configService = ConfigServiceFactory.getConfigService();
    public static final String SHOULD_SEND_NOTIFICATIONS_DEFAULT = configService.getString("should_send_notifications_default", "true");
    public static final String SHOULD_RUN_DE_DUP_ON_FULL_LOAD_DEFAULT = configService.getString("should_run_de_dup_on_full_load_default","false");
    public static final String META_DB_LIMIT_DEFAULT = configService.getString("meta_db_limit_default", "1000");
    /**
     * This field is static, so every instance shares it and the most recently built crawler
     * decides which job the static getSourceFileDetails sees.
     */
    protected static Job job;
    protected Table tableFromMetaStore;
    protected Job.Params.Table tableFromJob;
    protected Source source;
    /**
     * Default parse formats; areValidFormatsForFile overwrites them with the last non-default date
     * or timestamp format it meets.
     */
    protected String dateFormat = "yyyy-MM-dd";
    protected String timestampFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Stays null until getCommonCrawlOptions runs, so getCrawlTimestamp returns null before that
     * call.
     */
    protected String crawlTimestamp;

    protected ComputeType computeType;
    protected String schemeForPath;

    protected RunTimeContext runTimeContext;
    protected JobArguments jobArguments;
    protected ProxyServerConfiguration proxyServerConfiguration;

    /**
     * Only copies references out of jobArguments; nothing is validated or loaded here.
     */
    public AbstractCrawler(JobArguments jobArguments) {

        this.jobArguments = jobArguments;
        this.job = jobArguments.getJobObject();
        this.tableFromMetaStore = jobArguments.getTableFromMetaStore();
        this.tableFromJob = jobArguments.getTableFromJob();
        this.source = jobArguments.getSource();
        this.computeType = jobArguments.getComputeType();
        LOG.info("Job Compute type : " + this.computeType);
        this.runTimeContext = jobArguments.getRunTimeContext();
        this.schemeForPath = jobArguments.getSchemeForPath();
        this.proxyServerConfiguration = jobArguments.getProxyServerConfiguration();
    }

    public abstract void setParams();

    public boolean preJob() {
        return true;
    }

    /**
     * sendNotification catches its own exceptions, so this wrapper reports true whenever the
     * notification attempt finishes.
     */
    public boolean postJob() {
        try {
            sendNotification();
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A notification goes out only when the "should_send_notifications" config parses as true,
     * meaning the string "true" in any case; any other value, such as "yes", sends nothing. The
     * table and its source are reloaded from the DAOs by the job table's id instead of using the
     * cached fields, and the metrics rows are fetched for this job and table pair. Any failure is
     * logged at info level and swallowed.
     */
    private void sendNotification() {
        try {
            String shouldSendNotifications = configService.getString("should_send_notifications", SHOULD_SEND_NOTIFICATIONS_DEFAULT);
            if(Boolean.valueOf(shouldSendNotifications)) {
                String tableId = this.tableFromJob.getId();
                Table table = new TableDAOImpl().getTable(tableId);
                String sourceId = table.getSourceId();
                Source source = new SourceDAOImpl().getSource(sourceId);
                String jobId = job.getId();
                List<MetricsTableIngestion> metricsTableIngestionList =
                        new MetricsTableIngestionDAOImpl().getMetricsTableIngestionList(jobId, tableId);
                NotificationSender notificationSender = NotificationSender.getInstance();
                notificationSender.sendDataCrawlNotification(table, source, job, metricsTableIngestionList);
            }
        }
        catch (Exception e) {
            LOG.info("Send notification failed with : ", e);
        }
    }

    /**
     * Uses the same notification path as postJob, so a failed run still produces a crawl
     * notification with whatever metrics exist.
     */
    public boolean failAction() {
        try {
            sendNotification();
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Called from getTableOptions with the job's crawl options JSON; implementations usually start
     * from getCommonCrawlOptions.
     */
    protected abstract CrawlOptions getCrawlOptions(Table sourceConfigMap, JSONObject jobCrawlOptions);

    public void updateProgress(String message) {
        ProgressUtil.addToJobSummary(job.getId(), message);
    }

    public void updateStatus() {

    }

    /**
     * The crawl runs only when isRunCrawl is set; otherwise the result stays false. Optimization
     * runs whenever isRunOptimizeTable is set, even after a failed crawl, and its outcome never
     * changes the returned status.
     */
    public boolean runJob() {
        boolean jobStatus = false;
        TableOptions tableOptions = jobArguments.getTableOptions();
        if (jobArguments.isRunCrawl()) {
            jobStatus = submitCrawlJob();
            // Post-crawl actions receive the status, so they run on failure as well as on success.
            CrawlUtil.postCrawlActions(tableOptions, jobStatus);
        }

        if (jobArguments.isRunOptimizeTable()) {
            optimizeTable(this.runTimeContext, tableOptions);
        }

        return jobStatus;
    }

    /**
     * Builds a statement such as "OPTIMIZE sales.orders" from the database and table name that
     * getTableOptions stored from getOptimizeOptions. It expects that getTableOptions attached
     * TableOptimizeOptions for this run; any failure, including a missing options object, is
     * printed and logged and is not rethrown.
     */
    protected void optimizeTable(RunTimeContext runTimeContext, TableOptions tableOptions) {

        try {
            TableOptimizeOptions optimizeOptions = tableOptions.getTableOptimizeOptions();
            String optimizeQuery = "OPTIMIZE " + optimizeOptions.getDatabase() + "." + optimizeOptions.getTableName();
            runTimeContext.metastore().executeQuery(optimizeQuery);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Error while running optimize option for table");
        }
    }

    /**
     * Each lifecycle step runs only if every step before it returned true. The inner finally
     * removes the listener whatever the outcome, and the outer catch covers failures in resolving
     * the crawler, before any listener exists.
     */
    protected boolean submitCrawlJob() {

        try {
            Source source = jobArguments.getSource();
            AbstractDataCrawler crawler = ClassResolverFactory.getClassResolver(source, false).getDataCrawler(jobArguments);
            try {
                boolean jobStatus = false;
                jobStatus = crawler.addListener();
                if (jobStatus) {
                    jobStatus = crawler.preJob();
                }
                if (jobStatus) {
                    jobStatus = crawler.runJob();
                }
                if (jobStatus) {
                    jobStatus = crawler.postJob();
                }
                // postJobActions is evaluated first, so it runs even when jobStatus is already
                // false; the result is true only if both are true.
                return crawler.postJobActions(jobStatus) && jobStatus;
            } catch (Exception e) {
                LOG.error(ExceptionUtils.getFullStackTrace(e));
                return false;
            } finally {
                crawler.removeListener();
            }
        } catch(Exception e) {
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            return false;
        }
    }

    /**
     * Builds a Merger from the table options and context and returns its result; any exception is
     * logged with its full stack trace and reported as false.
     */
    private static boolean submitMergeJob(RunTimeContext runTimeContext, TableOptions tableOptions) {
        try {
            Merger merger = new Merger(tableOptions, runTimeContext);
            return merger.runJob();
        } catch(Exception e) {
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            return false;
        }
    }

    protected String getWatermarkColumn(Table.Configuration configuration) {
        return configuration.getWatermarkColumn();
    }

    /**
     * May return null; getCommonCrawlOptions treats null as archive disabled.
     */
    protected Boolean getArchiveEnabled(Table.Configuration configuration) {
        return configuration.getGenerateHistoryView();
    }

    /**
     * A missing SCD2 setting counts as false, so callers always get a non-null Boolean.
     */
    protected Boolean getSCD2Table(Table.Configuration configuration) {
        if (null!=configuration.getScd2Table()) {
            return configuration.getScd2Table();
        }
        return false;
    }

    public void setDefaults() {

    }

    /**
     * The keys "database" and "fullLoadTable" feed the TableOptimizeOptions constructor, which
     * supplies the names used by optimizeTable.
     */
    protected JSONObject getOptimizeOptions() {
        JSONObject optimizeOptions = new JSONObject();
        optimizeOptions.put("database", this.tableFromMetaStore.getConfiguration().getTargetSchemaName());
        optimizeOptions.put("fullLoadTable", this.tableFromMetaStore.getConfiguration().getTargetTableName());
        return optimizeOptions;
    }

    /**
     * The subclass builds the crawl options first and setAdditionalCrawlOptions adjusts them
     * afterwards. The source id comes from the job's entity id, not from the table, and the start
     * time is taken when the options are built, not when the crawl starts.
     */
    public TableOptions getTableOptions(Table tableFromMetaStore) {
        TableOptions tableOptions = new TableOptions();
        CrawlOptions crawlOptions = getCrawlOptions(tableFromMetaStore, jobArguments.getCrawlOptions());

        setAdditionalCrawlOptions(crawlOptions);

        tableOptions.setCrawlOptions(crawlOptions);
        tableOptions.setJobId(this.job.getId());
        tableOptions.setTableId(tableFromMetaStore.getId());
        tableOptions.setSourceId(this.job.getEntityId());
        tableOptions.setJobStartTime(System.currentTimeMillis());
        if (jobArguments.isRunOptimizeTable()) {
            JSONObject optimizeOptionsObject = getOptimizeOptions();
            TableOptimizeOptions optimizeOptions =new TableOptimizeOptions(optimizeOptionsObject);
            tableOptions.setTableOptimizeOptions(optimizeOptions);
        }
        return tableOptions;
    }

    /**
     * The starting value is false for every compute type; IngestionConfig.getBooleanFromTable then
     * lets the "create_hive_compatible_target_table" setting for this job and table replace it.
     */
    protected void setAdditionalCrawlOptions(CrawlOptions crawlOptions) {
        boolean createHiveCompatibleTargetTables;
        if (!computeType.equals(ComputeType.databricks) && !computeType.equals(ComputeType.databricksInteractive)) {
            createHiveCompatibleTargetTables = false;
        } else {
            createHiveCompatibleTargetTables = false;
        }

        createHiveCompatibleTargetTables = IngestionConfig.getBooleanFromTable(job, tableFromJob,
                "create_hive_compatible_target_table", createHiveCompatibleTargetTables);

        LOG.info("Hive compatible table : " + createHiveCompatibleTargetTables);

        crawlOptions.setCreateHiveCompatibleTable(createHiveCompatibleTargetTables);
    }

    /**
     * A null key list yields an empty array, which getCommonCrawlOptions turns into an
     * unpartitioned table. Derived keys also carry their parent column and format, so a key on
     * "year" derived from "order_date" becomes an object with partitionColumn, isDerivedPartition
     * true, parentColumn and deriveFormat.
     */
    protected JSONArray getPartitionKeys(Table.Configuration configuration){
        JSONArray partitionKeys = new JSONArray();
        List<Table.Configuration.PartitionKey> partitionKeysFromJob = configuration.getPartitionKey();
        if(partitionKeysFromJob == null) {
            return partitionKeys;
        }
        for (Table.Configuration.PartitionKey partitionKeyFromJob : partitionKeysFromJob) {
            JSONObject partitionObject = new JSONObject();
            partitionObject.put("partitionColumn", partitionKeyFromJob.getPartitionColumn());
            partitionObject.put("isDerivedPartition", partitionKeyFromJob.getDerivedPartition());
            if (partitionKeyFromJob.getDerivedPartition()) {
                partitionObject.put("parentColumn", partitionKeyFromJob.getParentColumn());
                partitionObject.put("deriveFormat", partitionKeyFromJob.getDeriveFormat());
            }
            partitionKeys.add(partitionObject);
        }

        return partitionKeys;
    }

    protected String getStorageFormat(Table.Configuration configuration) {
        return configuration.getStorageFormat();
    }

    /**
     * The map ignores case, so "OrderDate" and "orderdate" share one entry and the first format
     * found is kept.
     */
    protected Map<String,String> getParseFormatMap(List<Column> columns) {
        Map<String,String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (Column column : columns) {
            handleFormatInComplexTypes(column, map);
        }
        return map;
    }

    /**
     * Walks a column tree depth first. DATE and TIMESTAMP columns with a non-empty format are
     * added under their own name if that name is absent, STRUCT columns recurse into each child,
     * ARRAY columns recurse into the element type, and every other type is ignored. Nested fields
     * are stored by their own names, so a struct field "created" and a top-level "created"
     * collide, and the one visited first wins.
     */
    protected void handleFormatInComplexTypes(Column column, Map<String,String> map) {
        if (column == null || column.getTargetSqlType() == null) {
            return;
        }

        switch (column.getTargetSqlType()) {
            case Types.DATE:
            case Types.TIMESTAMP:
                if (!map.containsKey(column.getColumnName()) && StringUtils.isNotEmpty(column.getFormat())) {
                    map.put(column.getColumnName(), column.getFormat());
                }
                break;
            case Types.STRUCT:
                if (column.getStructColumns() == null) {
                    return;
                }
                for (Column structCol : column.getStructColumns()) {
                    handleFormatInComplexTypes(structCol, map);
                }
                break;
            case Types.ARRAY:
                handleFormatInComplexTypes(column.getArrayElementType(), map);
                break;
        }
    }

    /**
     * Formats are grouped by source SQL type, and a format equal to the built-in default is not
     * counted. The result is false when more than one distinct non-default format exists for dates
     * or for timestamps; for example, DATE columns with "dd/MM/yyyy" and "MM-dd-yyyy" fail, while
     * two columns with "dd/MM/yyyy" pass. As a side effect the dateFormat and timestampFormat
     * fields keep the last non-default format seen.
     */
    protected boolean areValidFormatsForFile(List<Column> columns) {
        boolean validDateFormat = true;
        boolean validTimestampFormat = true;
        Set<String> dateFormatSet = new HashSet<>();
        Set<String> timestampFormatSet = new HashSet<>();

        for (Column column : columns) {
            if (column.getFormat() != null) {
                if(column.getSourceSqlType() == Types.DATE && ! column.getFormat().equals("yyyy-MM-dd")) {
                    dateFormat = column.getFormat();
                    dateFormatSet.add(dateFormat);
                }
                if(column.getSourceSqlType() == Types.TIMESTAMP && ! column.getFormat().equals("yyyy-MM-dd HH:mm:ss")) {
                    timestampFormat = column.getFormat();
                    timestampFormatSet.add(timestampFormat);
                }
            }
        }

        if (dateFormatSet.size() > 1) validDateFormat = false;
        if (timestampFormatSet.size() > 1) validTimestampFormat = false;

        return validDateFormat && validTimestampFormat;
    }

    /**
     * In this class metaCrawl returns tableFromMetaStore itself, so the schema is compared with
     * itself unless a subclass overrides metaCrawl. The table is written back with updateTable
     * whether or not a difference was found.
     */
    protected void synchSchema(Boolean schemaSyncStrategy) {
        Table table = metaCrawl();
        boolean isDifferent = MetaCrawlUtils.compareSchema(table, this.tableFromMetaStore, schemaSyncStrategy);
        if (isDifferent) {
            MetaCrawlUtils.unionSchema(table, this.tableFromMetaStore, schemaSyncStrategy);
        } else {
            LOG.info("No schema changes detected");
        }

        new TableDAOImpl().updateTable(tableFromMetaStore);

    }

    /**
     * Reads the table-level "column_size_check" setting, which defaults to true; the value is
     * passed to synchSchema as its schemaSyncStrategy.
     */
    protected Boolean getSyncSchemaStrategy() {
        Boolean checkColSize = ConfigServiceFactory.getConfigService().getBoolean("column_size_check", true, ConfigType.ENTITY, "table", this.tableFromMetaStore.getId());
        return checkColSize;
    }

    public boolean shouldRunJob() {
        return true;
    }

    /**
     * A null flag counts as not done, so only an explicit true lets the caller proceed.
     */
    public boolean isMetaCrawlDone() {

        boolean shouldRunJob;
        Boolean metaCrawlPerformed = tableFromMetaStore.getMetaCrawlPerformed();
        if (metaCrawlPerformed == null || !metaCrawlPerformed) {
            LOG.info("MetaCrawl for this table is not done");
            shouldRunJob = false;
        } else {
            shouldRunJob = true;
        }
        return shouldRunJob;
    }

    protected Table metaCrawl() {
        return this.tableFromMetaStore;
    }

    public boolean runStageData() {
        return true;
    }

    public boolean runSegmentStageData(Segment segment) {
        return true;
    }

    /**
     * Derives every shared crawl setting from the metastore table, the job and the config service.
     * The run, source, sync type and update strategy together choose the target path, target table
     * name, save mode and CDC flags through CrawlHelper. If this is a segment load, the chunk
     * settings are added at the end.
     */
    protected CrawlOptions getCommonCrawlOptions(){

        CrawlOptions crawlOptions = new CrawlOptions();

        // For example, a target table "orders" gets the error table "orders_error".
        String errorTableName = tableFromMetaStore.getConfiguration().getTargetTableName() + "_error";
        String targetSchemaName = tableFromMetaStore.getConfiguration().getTargetSchemaName();


        Table.Configuration configuration = tableFromMetaStore.getConfiguration();
        JSONArray partitionKeys = getPartitionKeys(configuration);
        StorageFormat storageFormatEnum = CoreHelper.getStorageFormat(tableFromMetaStore, this.computeType);
        String storageFormat = CrawlUtil.getStorageFormat(storageFormatEnum);
        Boolean isSCD2Table = getSCD2Table(configuration);
        String watermarkColumn = getWatermarkColumn(configuration);
        Boolean isArchiveEnabled = getArchiveEnabled(configuration);
        RunType runType = CrawlHelper.getRunType(job, tableFromMetaStore);
        SourceType sourceType = CoreHelper.getSourceType(job);
        SyncType syncType = CoreHelper.getSyncType(tableFromMetaStore);
        UpdateStrategy updateStrategy = CoreHelper.getUpdateStrategy(tableFromMetaStore);
        // One timestamp is taken here and reused for the target path, the target table name and
        // getCrawlTimestamp, so all three refer to the same run.
        crawlTimestamp = CrawlHelper.getTimestamp();

        // The scheme is added to the base path before the target, bad-records and archive paths
        // are derived from it, so they all carry the same scheme.
        String targetBasePath = CoreHelper.addSchemeToPath(schemeForPath, tableFromMetaStore.getTargetBasePath());
        String targetPath = CrawlHelper.getTargetTablePath(targetBasePath, runType, sourceType, syncType, updateStrategy, crawlTimestamp);
        String badRecordsPath = CoreHelper.getBadRecordsPath(targetBasePath);
        String targetTableName = CrawlHelper.getTargetTableName(tableFromMetaStore.getConfiguration().getTargetTableName(), runType, sourceType, syncType, updateStrategy, crawlTimestamp);
        SaveMode saveMode = CrawlHelper.getSaveMode(runType, sourceType, syncType, updateStrategy);
        boolean addPendingCDC = CrawlHelper.shouldAddPendingCDC(runType, sourceType, syncType, updateStrategy);
        boolean isCDCJob = CrawlHelper.isCDCJob(runType, sourceType, syncType);

        Map<String, String> parseFormatMap = getParseFormatMap(tableFromMetaStore.getColumns());
        JSONObject jsonMap = new JSONObject(parseFormatMap);

        Boolean optimizeDeltaWrite = configService.getBoolean("optimize_delta_write", false, ConfigType.ENTITY, "table",tableFromMetaStore.getId());
        Boolean autoCompactDeltaTable = configService.getBoolean("auto_compact_delta_table", false,  ConfigType.ENTITY, "table",tableFromMetaStore.getId());

        List<String> deDupColumns = CoreHelper.getDeDupColumns(tableFromMetaStore);
        List<String> naturalKeys = CoreHelper.getNaturalKeys(tableFromMetaStore.getConfiguration());
        Boolean shouldRunDeDupOnFullLoad = shouldRunDeDupOnFullLoad(tableFromMetaStore);
        // The "date_time_formatter" setting defaults to "simple" and is uppercased before
        // Enum.valueOf, so "simple" maps to the constant SIMPLE; a name with no matching constant
        // throws IllegalArgumentException.
        IWDateTimeFormatters format = Enum.valueOf(IWDateTimeFormatters.class, IngestionConfig.getStringFromTable(job,tableFromJob, "date_time_formatter", "simple").toUpperCase());

        crawlOptions.setOptimizeDeltaWrite(optimizeDeltaWrite);
        crawlOptions.setAutoCompactDeltaTable(autoCompactDeltaTable);
        crawlOptions.setCDCJob(isCDCJob);
        crawlOptions.setAddPendingCDC(addPendingCDC);
        crawlOptions.setTargetTableName(targetTableName);
        crawlOptions.setTimestamp(crawlTimestamp);
        crawlOptions.setTargetPath(targetPath);
        // The SaveMode constant name is lowercased before lookup, so a constant named APPEND is
        // passed as "append".
        crawlOptions.setSaveMode(CrawlUtil.getWriteMode(saveMode.name().toLowerCase()));
        crawlOptions.setPartitionKeys(partitionKeys);
        // The table counts as partitioned exactly when at least one partition key was configured.
        crawlOptions.setPartitionedTable(!partitionKeys.isEmpty());
        crawlOptions.setStorageFormat(storageFormat);
        crawlOptions.setSCD2Table(isSCD2Table);
        crawlOptions.setWaterMarkColumn(watermarkColumn);
        crawlOptions.setNaturalKeyList(naturalKeys);
        crawlOptions.setDeDupColumnList(deDupColumns);
        crawlOptions.setShouldRunDeDupOnFullLoad(shouldRunDeDupOnFullLoad);
        crawlOptions.setParseFormatMap(jsonMap);
        // A null archive setting counts as disabled. When archiving is on, the history table name
        // is built from the table's own name rather than the target table name, and the history
        // path is derived from the scheme-qualified base path.
        if(null!=isArchiveEnabled) {
            crawlOptions.setArchiveEnabled(isArchiveEnabled);
            if(isArchiveEnabled) {
                crawlOptions.setArchiveTableName(this.tableFromMetaStore.getTableName() + "_history");
                crawlOptions.setArchivePath(IWSaasPathUtil.getTableHistoryPath(targetBasePath));
            }
        } else {
            crawlOptions.setArchiveEnabled(false);
        }
        crawlOptions.setTargetSchemaName(targetSchemaName);
        crawlOptions.setBadRecordsPath(badRecordsPath);
        crawlOptions.setErrorTableName(errorTableName);
        crawlOptions.setFormatter(format);
        crawlOptions.setTargetBasePath(targetBasePath);
        crawlOptions.setTableId(tableFromMetaStore.getId());
        crawlOptions.setSourceId(source.getId());
        // Segment (chunk) loads get extra chunk locations and table names; all other jobs are
        // marked as not chunk loads.
        if (this.jobArguments.isSegmentLoadJob()) {
            crawlOptions.setChunkLoadJob(true);
            setSegmentLoadCrawlOptions(crawlOptions);
        } else {
            crawlOptions.setChunkLoadJob(false);
        }

        return crawlOptions;
    }

    /**
     * There are two layouts. When all segments run as one job, every run shares the fixed folders
     * "segment/sequential" and "segment/sequential_history" under the table base path and the
     * table names "<table>_segment_seq" and "<table>_segment_seq_history". Otherwise each segment
     * gets its own folder and tables named after its id; for example, with the base path
     * "/data/orders/" and segment "s1", the folders are "/data/orders/s1/" and
     * "/data/orders/s1_history/" and the table is "<table>_s1". In both cases the scheme is added
     * after the paths are joined.
     */
    private void setSegmentLoadCrawlOptions(CrawlOptions crawlOptions) {
        if (jobArguments.isRunSegmentsAsSingleJob()) {
            String chunkLoc = "segment/sequential";
            String basePath = IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getTargetTableBasePath(this.tableFromMetaStore.getTargetBasePath()),
                    chunkLoc);
            String archivePath = IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getTargetTableBasePath(this.tableFromMetaStore.getTargetBasePath()),
                    chunkLoc + "_history");
            basePath = CoreHelper.addSchemeToPath(schemeForPath, basePath);
            archivePath = CoreHelper.addSchemeToPath(schemeForPath, archivePath);
            String chunkTargetTableName = this.tableFromJob.getTableName() + "_" + "segment_seq";
            String chunkArchiveTableName = this.tableFromJob.getTableName() + "_" + "segment_seq" + "_history";

            crawlOptions.setChunkLocation(basePath);
            crawlOptions.setChunkArchiveLocation(archivePath);
            crawlOptions.setChunkTableName(chunkTargetTableName);
            crawlOptions.setChunkArchiveTableName(chunkArchiveTableName);
            crawlOptions.setRunSegmentsInSingleJob(true);
        } else {
            // Only the first segment id is used; in this mode a job is expected to carry one
            // segment.
            String segmentId = (String) this.jobArguments.getSegments().get(0);
            Segment segment = CrawlHelper.getSegmentFromSegmentId(segmentId, job, tableFromMetaStore);
            String chunkTargetLoc = IWSaasPathUtil.addSeparatorIfNotExists(this.tableFromMetaStore.getTargetBasePath())
                    + segment.getSegmentId() + "/";
            String chunkArchiveLoc = IWSaasPathUtil.addSeparatorIfNotExists(this.tableFromMetaStore.getTargetBasePath())
                    + segment.getSegmentId() + "_history" + "/";
            chunkTargetLoc = CoreHelper.addSchemeToPath(schemeForPath, chunkTargetLoc);
            chunkArchiveLoc = CoreHelper.addSchemeToPath(schemeForPath, chunkArchiveLoc);
            String chunkTargetTableName = this.tableFromJob.getTableName() + "_" + segment.getSegmentId();
            String chunkArchiveTableName = this.tableFromJob.getTableName() + "_" + segment.getSegmentId() + "_history";
            crawlOptions.setChunkLocation(chunkTargetLoc);
            crawlOptions.setChunkArchiveLocation(chunkArchiveLoc);
            crawlOptions.setChunkTableName(chunkTargetTableName);
            crawlOptions.setChunkArchiveTableName(chunkArchiveTableName);
            crawlOptions.setRunSegmentsInSingleJob(false);
            crawlOptions.setSegmentId(segment.getSegmentId());
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case; any other value, including an
     * empty string, disables the full-load de-dup.
     */
    private Boolean shouldRunDeDupOnFullLoad(Table table) {
        return Boolean.parseBoolean(configService.getString("should_run_de_dup_on_full_load",SHOULD_RUN_DE_DUP_ON_FULL_LOAD_DEFAULT, ConfigType.ENTITY, "table",table.getId()));
    }

    public String getCrawlTimestamp() {
        return crawlTimestamp;
    }

    /**
     * CDC runs mark the delta fetch as complete and all other runs mark the crawl as complete; a
     * failure here is logged and does not fail the job.
     */
    protected void updateGovernorState(boolean isCDCJob) {
        try {
            if (isCDCJob) {
                Governor.tableDeltaFetchCompleted(this.job.getId(), this.tableFromMetaStore.getId());
            } else {
                Governor.tableCrawlCompleted(this.job.getId(), this.tableFromMetaStore.getId());
            }
        }catch(Exception e){
            LOG.error(ExceptionUtils.getFullStackTrace(e));
        }
    }

    public boolean closeResources(){
        return true;
    }

    /**
     * Returns a map from source file path to a modified-time string. The value of getJobType on
     * the static job decides the branch, so a crawler must have been built first. Any exception is
     * logged and rethrown as IWException.
     */
    public static Map<String, String> getSourceFileDetails(String tableId, HostType hostType,
                                                     Boolean runSegmentsInSingleJob, String sourceFilePath) {
        try {
            Map<String, String> sourceFilesDetails = new HashMap<>();
            FilesIngestionAuditDAOImpl fiadi = new FilesIngestionAuditDAOImpl();
            String jobType = job.getJobType();
            // A chunk-load job that runs one segment per job handles just the single file it was
            // given.
            if (jobType.equalsIgnoreCase("source_crawl_chunk_load") && !runSegmentsInSingleJob) {
                String filePath = "";
                if (HostType.CLOUD.equals(hostType)) {
                    filePath = sourceFilePath;
                } else {
                    filePath = new Path(sourceFilePath).toUri().getPath();
                }
                String fileModifiedTimeStamp = CrawlUtil.getFileModifiedTimestamp(filePath);
                // If the file's timestamp cannot be read, the table-level "tpt_segment_file_ts"
                // setting is used in its place.
                if(StringUtils.isEmpty(fileModifiedTimeStamp)) {
                    fileModifiedTimeStamp = ConfigServiceFactory.getConfigService().getString("tpt_segment_file_ts", "000000000", ConfigType.ENTITY, "table",tableId);
                }
                sourceFilesDetails.put(filePath, fileModifiedTimeStamp);
            } else {
                // The audit rows are paged with the table-level "meta_db_limit" setting, 1000 by
                // default. With limit 1000 the calls use skip 0, 1000, 2000 and so on, and the
                // loop stops after the first call that returns an empty list, so one call more
                // than the number of non-empty pages is always made.
                long limit = Long.parseLong(ConfigServiceFactory.getConfigService().getString("meta_db_limit", META_DB_LIMIT_DEFAULT, ConfigType.ENTITY, "table",tableId));
                long skip = 0;
                List<FilesIngestionAudit> filesToIngest;
                do {
                    filesToIngest = fiadi.getFilesToIngest(tableId, skip, limit);
                    for (FilesIngestionAudit audit : filesToIngest) {
                        String filePath;
                        if (HostType.CLOUD.equals(hostType)) {
                            filePath = audit.getSourceFilePath();
                        } else {
                            filePath = new Path(audit.getSourceFilePath()).toUri().getPath();
                        }
                        // A stored timestamp is sent as whole seconds by integer division, so
                        // 1700000000123 becomes "1700000000". Without one, DBFS files are read
                        // directly and other hosts get a null value. A path listed twice keeps the
                        // value of its last row.
                        if (audit.getModifiedTimestamp() != null) {
                            sourceFilesDetails.put(filePath, String.valueOf(audit.getModifiedTimestamp().getTime() / 1000));
                        } else if (HostType.DBFS.equals(hostType)) {
                            String fileModifiedTimeStamp = CrawlUtil.getFileModifiedTimestamp(filePath);
                            sourceFilesDetails.put(filePath, fileModifiedTimeStamp);
                        } else {
                            sourceFilesDetails.put(filePath, null);
                        }
                    }
                    skip += limit;
                } while (!filesToIngest.isEmpty());
            }
            return sourceFilesDetails;
        } catch(Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }
}
