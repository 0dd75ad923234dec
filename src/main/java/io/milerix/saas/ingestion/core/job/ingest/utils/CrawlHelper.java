/*
 * Static helpers for ingestion crawl jobs. getRunType turns a job type and a table's full-load
 * state into a RunType. That RunType, the table's SyncType and the UpdateStrategy then pick the
 * target path, target table name, save mode, query and follow-up steps such as merge, pending CDC
 * and storing the last ingested value. Other helpers format timestamps and bound values, split a
 * table group's connections by per-table quotas, load connector jars from a directory, and read or
 * write local files and JSON. The segment helpers read the segments a job asked for from its
 * params and write statuses and ingested counts back to the single "table_segments" document for
 * the table.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceFactory;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.QueryUtils;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.CloudType;
import io.milerix.saas.ingestion.core.job.utils.JobType;
import io.milerix.saas.ingestion.core.job.utils.RunType;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableChunkDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TableChunk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CrawlHelper {
    /**
     * The 14-digit pattern orders by time when compared as text; getTimestamp writes it and
     * getTableTimestamp parses it, so both sides must keep using this one constant.
     */
    public static final String PATTERN = "yyyyMMddHHmmss";
    public static final Logger LOG = Logger.getLogger(CrawlHelper.class);
    /**
     * These messages are shared by the default branches of the switch-based decision methods
     * below, so every unsupported combination reports one of three fixed texts.
     */
    public static final String UPDATE_STRATEGY_ERROR_MESSAGE = "No Update Strategy Specified";
    public static final String RUN_TYPE_ERROR_MESSAGE = "No Run type Specified";
    public static final String SYNC_TYPE_ERROR_MESSAGE = "No Sync type Specified";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private CrawlHelper() {
    }


    /**
     * Any exception on the way, for example a null environment on the source or a lookup result
     * that cannot be dereferenced, is rethrown as an unchecked exception with a fixed message.
     */
    public static ComputeType getComputeTypeFromSource(Source source) {

        try {
            return EnvironmentRepository.findOne(source.getEnvironment().getId()).getComputeType();
        } catch (Exception e) {
            throw new RuntimeException("Error while getting compute type for source");
        }

    }
    /**
     * Derives the job type from the job and the sync type from the stored table through
     * CoreHelper, then adds the table's full-load flag and delegates to the three-argument
     * overload.
     */
    public static RunType getRunType(Job job, Table tableFromMetaStore){

        JobType jobType = CoreHelper.getJobType(job);
        SyncType syncType = CoreHelper.getSyncType(tableFromMetaStore);

        return getRunType(jobType, tableFromMetaStore.getFullLoadPerformed(), syncType);
    }

    /**
     * CDC and CDC_MERGE jobs fall back to a full load until a full load has been recorded: for
     * example a CDC job with fullLoadPerformed null gives FULL_LOAD, while true with sync type
     * INCREMENTAL gives CDC. Job types without a case throw.
     */
    public static RunType getRunType(JobType jobType, Boolean fullLoadPerformed, SyncType syncType) {

        switch (jobType) {
            case FULL_LOAD:
                return RunType.FULL_LOAD;

            case CDC:
            case CDC_MERGE:
                // The explicit null check lets a table that has never recorded its flag count as
                // not loaded instead of failing on unboxing, and a FULL_LOAD sync type always
                // forces a full reload.
                if(fullLoadPerformed != null && fullLoadPerformed && syncType != SyncType.FULL_LOAD) {
                    return RunType.CDC;
                } else {
                    return RunType.FULL_LOAD;
                }
            case MERGE:
                return RunType.MERGE;
            case CHUNK_LOAD:
                return RunType.CHUNK_LOAD;
            case SAMPLE_DATA_CRAWL:
                return RunType.SAMPLE_DATA_CRAWL;
            default:
                throw new IWException("Unsupported JobType");
        }
    }

    /**
     * Builds a new formatter on each call and formats the current time with PATTERN.
     */
    public static String getTimestamp() {
        IWDateTimeFormatterWrapper dateFormat = new IWDateTimeFormatterWrapper(PATTERN, IWDateTimeFormatters.SIMPLE);
        return dateFormat.format(new Date());

    }

    /**
     * Formats the given date with the same PATTERN, so the result can be parsed back by
     * getTableTimestamp.
     */
    public static String getTimestamp(Date tableTimestamp) {
        IWDateTimeFormatterWrapper dateFormat = new IWDateTimeFormatterWrapper(PATTERN, IWDateTimeFormatters.SIMPLE);
        return dateFormat.format(tableTimestamp);
    }

    /**
     * Inverse of getTimestamp: the input must match PATTERN, because it is parsed with that same
     * pattern.
     */
    public static Date getTableTimestamp(String timestamp) {
        IWDateTimeFormatterWrapper dateFormat = new IWDateTimeFormatterWrapper(PATTERN, IWDateTimeFormatters.SIMPLE);
        return new Date(dateFormat.parse(timestamp));
    }

    /**
     * Picks the storage location. FULL_LOAD sync always uses the full-load path. For INCREMENTAL
     * sync, a CDC run uses a timestamped CDC path when the strategy is APPEND or MERGE, a MERGE
     * run uses the merged path only under the MERGE strategy and the full-load path otherwise, and
     * CHUNK_LOAD or FULL_LOAD runs use the full-load path. The timestamp only matters in the CDC
     * branch. Keep it in step with getTargetTableName.
     */
    public static String getTargetTablePath(String tablePath, RunType runType, SourceType sourceType, SyncType syncType, UpdateStrategy updateStrategy, String timestamp) {
        switch (syncType) {
            case FULL_LOAD:
                return IWSaasPathUtil.getTargetTableFullLoadPath(tablePath);
            case INCREMENTAL:
                switch (runType) {
                    case CDC:
                        switch (updateStrategy) {
                            case APPEND:
                            case MERGE:
                                return IWSaasPathUtil.getTargetTableCDCPath(tablePath, timestamp);
                            default:
                                throw new IWException(CrawlHelper.UPDATE_STRATEGY_ERROR_MESSAGE);
                        }
                    case MERGE:
                        switch (updateStrategy) {
                            case MERGE:
                                return IWSaasPathUtil.getTargetTableMergedPath(tablePath);
                            default:
                                return IWSaasPathUtil.getTargetTableFullLoadPath(tablePath);
                        }
                    case CHUNK_LOAD:
                    case FULL_LOAD:
                        return IWSaasPathUtil.getTargetTableFullLoadPath(tablePath);
                    default:
                        throw new IWException(CrawlHelper.RUN_TYPE_ERROR_MESSAGE);
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);

        }

    }


    /**
     * Mirrors getTargetTablePath branch for branch. With tableName "orders", a CDC run gives
     * "orders_" followed by the timestamp, a MERGE run under the MERGE strategy gives
     * "orders_merged", and the other accepted cases keep "orders".
     */
    public static String getTargetTableName(String tableName, RunType runType, SourceType sourceType, SyncType syncType, UpdateStrategy updateStrategy, String timestamp) {
        switch (syncType) {
            case FULL_LOAD:
                return tableName;
            case INCREMENTAL:
                switch (runType) {
                    case CDC:
                        switch (updateStrategy) {
                            case APPEND:
                            case MERGE:
                                return tableName + "_" + timestamp;
                            default:
                                throw new IWException(CrawlHelper.UPDATE_STRATEGY_ERROR_MESSAGE);
                        }
                    case MERGE:
                        switch (updateStrategy) {
                            case MERGE:
                                return tableName + "_merged";
                            default:
                                return tableName;
                        }
                    case CHUNK_LOAD:
                    case FULL_LOAD:
                        return tableName;
                    default:
                        throw new IWException(CrawlHelper.RUN_TYPE_ERROR_MESSAGE);
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);

        }
    }


    /**
     * Every branch that does not throw returns OVERWRITE. The switches only reject combinations: a
     * CDC or MERGE run whose strategy is not APPEND or MERGE, a run type without a case such as
     * SAMPLE_DATA_CRAWL, or a sync type without a case.
     */
    public static SaveMode getSaveMode(RunType runType, SourceType sourceType, SyncType syncType, UpdateStrategy updateStrategy) {
        switch (syncType) {
            case FULL_LOAD:
                return SaveMode.OVERWRITE;
            case INCREMENTAL:
                switch (runType) {
                    case CDC:
                    case MERGE:
                        switch (updateStrategy) {
                            case APPEND:
                            case MERGE:
                                return SaveMode.OVERWRITE;
                            default:
                                throw new IWException(CrawlHelper.UPDATE_STRATEGY_ERROR_MESSAGE);
                        }
                    case CHUNK_LOAD:
                    case FULL_LOAD:
                        return SaveMode.OVERWRITE;
                    default:
                        throw new IWException(CrawlHelper.RUN_TYPE_ERROR_MESSAGE);
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);

        }

    }


    /**
     * Quotes and joins catalog, schema and table name, skipping empty parts. With an empty
     * catalog, schema "sales", table "orders", a double-quote character and a null separator, the
     * result is "sales"."orders", because an empty separator falls back to ".".
     */
    public static String getUniqueSourceTableName(Table table, char quoteChar, String separator) {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isEmpty(separator)) {
            separator = ".";
        }
        if (StringUtils.isNotEmpty(table.getCatalogName())) sb.append(quoteChar).append(table.getCatalogName()).append(quoteChar).append(separator);
        if (StringUtils.isNotEmpty(table.getSchemaNameAtSource())) sb.append(quoteChar).append(table.getSchemaNameAtSource()).append(quoteChar).append(separator);
        if (StringUtils.isNotEmpty(table.getTableNameAtSource())) sb.append(quoteChar).append(table.getTableNameAtSource()).append(quoteChar);

        return sb.toString();
    }

    /**
     * Same joining rule as the Table overload, but the parts are passed directly and the separator
     * is always ".".
     */
    public static String getUniqueSourceTableName(String catalogName, String schemaName, String tableName, char quoteChar) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(catalogName)) sb.append(quoteChar).append(catalogName).append(quoteChar).append(".");
        if (StringUtils.isNotEmpty(schemaName)) sb.append(quoteChar).append(schemaName).append(quoteChar).append(".");
        if (StringUtils.isNotEmpty(tableName)) sb.append(quoteChar).append(tableName).append(quoteChar);
        return sb.toString();
    }

    /**
     * Unquoted variant used for log text; for example schema "sales" and table "orders" give
     * sales.orders.
     */
    public static String getUniqueSourceTableNameForLog(Table table) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(table.getCatalogName())) sb.append(table.getCatalogName()).append(".");
        if (StringUtils.isNotEmpty(table.getSchemaNameAtSource())) sb.append(table.getSchemaNameAtSource()).append(".");
        if (StringUtils.isNotEmpty(table.getTableNameAtSource())) sb.append(table.getTableNameAtSource());
        return sb.toString();
    }

    /**
     * Run and sync type are resolved before the segment check, so an unsupported job type throws
     * even for a segment load.
     */
    public static String getQuery(Job job, Source source, Table table, AbstractQueryGenerator queryGenerator, String upperBoundValue, boolean isSegmentLoadJob, String segmentId){

        RunType runType = getRunType(job, table);
        SyncType syncType = CoreHelper.getSyncType(table);

        // A segment load ignores sync and run type and passes all of the job's segments, plus the
        // selected one if any, to the generator's chunk query.
        if(isSegmentLoadJob){
            List<Segment> chunksToBeCrawled = CrawlHelper.getSegmentsToBeCrawled(job, table);
            Segment segment = null;
            // With no segment id the generator receives a null segment.
            if(StringUtils.isNotEmpty(segmentId)){
                segment = CrawlHelper.getSegmentFromSegmentId(segmentId, job, table);
            }

            return queryGenerator.getChunkLoadQuery(chunksToBeCrawled, segment, upperBoundValue);
        }

        switch (syncType) {
            case FULL_LOAD: {
                // A FULL_LOAD sync reads the whole table with no upper bound.
                return queryGenerator.getFullLoadQuery(null);
            }
            case INCREMENTAL:
                switch (runType) {
                    case CDC:
                        return queryGenerator.getCDCQuery(upperBoundValue);
                    case FULL_LOAD:
                        // An incremental table whose full load has not been recorded yet does a
                        // full load capped at the upper bound. MERGE and CHUNK_LOAD run types
                        // reach the default branch and throw.
                        return queryGenerator.getFullLoadQuery(upperBoundValue);
                    default:
                        throw new IWException(CrawlHelper.RUN_TYPE_ERROR_MESSAGE);
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);
        }

    }

    /**
     * Merge runs only after a full load, only for INCREMENTAL sync, and only for MERGE or
     * CDC_MERGE jobs. Because the full-load check comes first, a missing flag returns false before
     * an unsupported sync type or strategy can throw.
     */
    public static boolean shouldRunMerge(JobType jobType, SourceType sourceType, SyncType syncType, UpdateStrategy updateStrategy, Boolean fullLoadPerformed){
        if(fullLoadPerformed == null || !fullLoadPerformed) {
            return false;
        }
        switch (syncType) {
            case FULL_LOAD:
                return false;
            case INCREMENTAL:
                switch (jobType) {
                    case MERGE:
                    case CDC_MERGE:
                        switch (updateStrategy) {
                            case APPEND:
                            case MERGE:
                                return true;
                            default:
                                throw new IWException(CrawlHelper.UPDATE_STRATEGY_ERROR_MESSAGE);
                        }
                    default:
                        return false;
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);
        }
    }


    /**
     * Compares with equals on the job type, so a null job type fails instead of returning false.
     */
    public static boolean shouldRunExport(JobType jobType) {
        return jobType.equals(JobType.EXPORT);
    }


    /**
     * True only for an INCREMENTAL CDC run with the APPEND or MERGE strategy. Any other strategy
     * on that path throws, and other run types return false.
     */
    public static boolean shouldAddPendingCDC(RunType runType, SourceType sourceType, SyncType syncType, UpdateStrategy updateStrategy) {
        switch (syncType) {
            case FULL_LOAD:
                return false;
            case INCREMENTAL:
                switch (runType) {
                    case CDC:
                        switch (updateStrategy) {
                            case APPEND:
                            case MERGE:
                                return true;
                            default:
                                throw new IWException(CrawlHelper.UPDATE_STRATEGY_ERROR_MESSAGE);
                        }
                    default:
                        return false;
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);

        }

    }

    /**
     * True exactly when the sync type is INCREMENTAL and the run type is CDC. Sync types without a
     * case throw.
     */
    public static boolean isCDCJob(RunType runType, SourceType sourceType, SyncType syncType) {
        switch (syncType) {
            case FULL_LOAD:
                return false;
            case INCREMENTAL:
                switch (runType) {
                    case CDC:
                        return true;
                    default:
                        return false;
                }
            default:
                throw new IWException(CrawlHelper.SYNC_TYPE_ERROR_MESSAGE);

        }
    }


    /**
     * Only a GregorianCalendar is converted; any other value, null included, yields an empty
     * string. The trailing Z is a literal in the pattern and is not taken from the calendar's
     * zone. A formatting error is logged and the empty string is returned.
     */
    public static String toString(Object upperBoundObjectValue) {

        String upperBoundValue = "";

        if (upperBoundObjectValue instanceof java.util.GregorianCalendar) {
            IWDateTimeFormatterWrapper formatter = new IWDateTimeFormatterWrapper("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", IWDateTimeFormatters.SIMPLE);
            try {
                upperBoundValue = formatter.format(((java.util.GregorianCalendar) upperBoundObjectValue).getTime());
            }
            catch (java.lang.IllegalArgumentException e){
                LOG.error(e);
            }

        }

        return upperBoundValue;
    }


    /**
     * Converts a split or bound value to text. Null stays null, unlike toString, which returns an
     * empty string. A GregorianCalendar gets a full timestamp, other Date values, including
     * java.sql subclasses of Date, keep only yyyy-MM-dd, a Number uses its own text (42 gives
     * "42"), and any other type throws.
     */
    public static String getMinMaxValue(Object value) {

        String upperBoundValue = "";

        if(value != null) {
            if (value instanceof java.util.GregorianCalendar) {
                IWDateTimeFormatterWrapper format = new IWDateTimeFormatterWrapper("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", IWDateTimeFormatters.SIMPLE);
                try {
                    upperBoundValue = format.format(((java.util.GregorianCalendar) value).getTime());
                }
                catch (java.lang.IllegalArgumentException e){
                    LOG.error(e);
                }
            } else if (value instanceof java.util.Date){
                IWDateTimeFormatterWrapper format = new IWDateTimeFormatterWrapper("yyyy-MM-dd", IWDateTimeFormatters.SIMPLE);
                try {
                    upperBoundValue = format.format(((java.util.Date) value));
                }
                catch (java.lang.IllegalArgumentException e){
                    LOG.error(e);
                }
            }
            else if (value instanceof Number){
                upperBoundValue = value.toString();
            }
            else {
                throw new IWException(value.getClass().getSimpleName() + " is not supported as split by type");
            }
        } else {
            upperBoundValue = null;
        }

        return upperBoundValue;

    }

    /**
     * A case-insensitive match of the fetch mechanism against "bulk". A null mechanism gives
     * false.
     */
    public static Boolean isSfdcBulkAPI(Table.Configuration configuration){
        return configuration.getFetchMechanism() != null && configuration.getFetchMechanism().equalsIgnoreCase("bulk");
    }

    /**
     * A FULL_LOAD table keeps no watermark, so it returns null. An incremental table stores the
     * bound it was crawled up to.
     */
    public static String getLastIngestedCDCValue(Job job, Source source, Table table, String upperBoundValue) {
        SyncType syncType = CoreHelper.getSyncType(table);
        switch (syncType) {
            case FULL_LOAD:
                return null;
            case INCREMENTAL:
                return upperBoundValue;
            default:
                throw new IWException("Sync type is not correct");
        }
    }


    /**
     * Only the sync type decides: INCREMENTAL gives true, FULL_LOAD gives false, and anything else
     * throws.
     */
    public static boolean shouldAddLastIngestedCDCValue(JobType jobType, SourceType sourceType, SyncType syncType, UpdateStrategy updateStrategy) {

        switch (syncType) {
            case FULL_LOAD:
                return false;
            case INCREMENTAL:
                return true;
            default:
                throw new IWException("Sync type is not correct");
        }

    }

    /**
     * Treats the table's quota as a percentage of maxConnections, multiplying before dividing so
     * the integer division loses less. Quota 25 with 8 connections gives 200/100 = 2, and quota 10
     * gives 80/100 = 0, which the floor raises to 1. A table id that is not in the map unboxes
     * null and fails.
     */
    public static int getNumberOfConnections(Map<String, Integer> connectionQuotaMap, String tableId, Integer maxConnections){

        Integer connectionQuotaPer = connectionQuotaMap.get(tableId);
        return Math.max((connectionQuotaPer * maxConnections / 100), 1);

    }

    /**
     * Maps each table id in the job params to its quota. If an id appears twice, the later entry
     * wins.
     */
    public static Map<String, Integer> getConnectionQuotaMap(List<Job.Params.Table> tables){

        Map<String, Integer> connectionQuotaMap = new HashMap<>();

        for (Job.Params.Table table: tables){
            Integer connectionQuota = table.getConnectionQuota();
            String id = table.getId();
            connectionQuotaMap.put(id, connectionQuota);
        }

        return connectionQuotaMap;

    }

    /**
     * Reads the table group's connection limit and the per-table quotas from the job params, then
     * applies the percentage rule for this table's id.
     */
    public static  int getNumberOfConnections(Job job, Table table){

        Job.Params params = job.getParams();
        Job.Params.TableGroup tableGroup = params.getTableGroup();
        Integer maxConnections = tableGroup.getMaxConnections();

        Map<String, Integer> connectionQuotaMap = getConnectionQuotaMap(params.getTables());

        return getNumberOfConnections(connectionQuotaMap, table.getId(), maxConnections);
    }


    /**
     * Reads the stream to its end with the platform default charset and ends every line, including
     * the last, with the platform line separator. The try-with-resources closes the reader and
     * with it the given stream.
     */
    public static String logOutput(InputStream inputStream) throws IOException {

        StringBuilder sb = new StringBuilder();
        try(BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))){
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append(System.getProperty("line.separator"));
            }
        }

        return sb.toString();
    }

    /**
     * For cloud storage or DBFS hosts the timestamp is in milliseconds; otherwise it is in whole
     * seconds. Both are read as UTC.
     */
    public static LocalDateTime getLocalDateTimeFromFileModifiedTimestamp(Long modTs, HostType hostType, CloudType cloudType){
        LocalDateTime localDateTime;
        if ((cloudType != null) || (hostType == HostType.DBFS)) {
            // Splits milliseconds into seconds and nanoseconds. The factor 100 * 10000 is one
            // million, so modTs 1500 gives second 1 and 500,000,000 nanoseconds.
            localDateTime = LocalDateTime.ofEpochSecond(modTs / 1000, (int) ((modTs % 1000) * 100 * 10000), ZoneOffset.UTC);
        } else {
            localDateTime = LocalDateTime.ofEpochSecond(modTs, 0, ZoneOffset.UTC);
        }
        return localDateTime;
    }

    /**
     * Reads the per-table "fetch_null_records" setting, false by default. When it is on, appends
     * an OR test for a null watermark, using the column name as it appears at the source. The text
     * is appended as is, so grouping with the existing condition is up to the caller.
     */
    public static void addFetchNullRecords(String waterMarkColumn, StringBuilder whereClause, Table tableDetails, Character quoteChar){
        boolean fetchNullRecordsEnabled = ConfigServiceFactory.getConfigService().getBoolean("fetch_null_records", false, ConfigType.ENTITY, "table", tableDetails.getId());
        if(fetchNullRecordsEnabled){
            String sourceWatermarkColName = QueryUtils.getSourceColumnName(waterMarkColumn, tableDetails.getColumns());
            whereClause.append(" OR ").append(quoteChar).append(sourceWatermarkColName).append(quoteChar).append(" IS NULL ");
        }
    }

    /**
     * Checks only the name suffix, and the check is case-sensitive, so "x.JAR" is not matched.
     */
    public static boolean isJarFile(File f) {
        String fileName = f.getName();
        boolean isJarFile = false;

        if(fileName.endsWith(".jar")){
            isJarFile = true;
        }

        return isJarFile;
    }

    /**
     * Resolves the connector directory name with getConnectorName and loads every file in it.
     */
    public static void loadRuntimeSpecificJars(Source source) {
        String connectorName = getConnectorName(source);
        loadConnectorJars(connectorName);
    }

    /**
     * Unlike getConnectorName, a GENERIC_JDBC source does not return early here. Its subtype is
     * still parsed, and a STRUCTURED subtype replaces "genericjdbc" with "csv". A subtype that is
     * not a SourceSubType constant makes valueOf throw IllegalArgumentException.
     */
    public static void loadRuntimeSpecificJars(String sourceType, String sourceSubType) {
        String connectorName = sourceSubType;
        if (sourceType.equalsIgnoreCase(SourceType.GENERIC_JDBC.toString())) {
            connectorName = "genericjdbc";
        }

        SourceSubType sourceSubTypeEnum = Enum.valueOf(SourceSubType.class, sourceSubType.toUpperCase());
        if(sourceSubTypeEnum.equals(SourceSubType.STRUCTURED)) connectorName = "csv";

        loadConnectorJars(connectorName);
    }

    /**
     * The connector name is appended to the base path with no separator added. Every entry the
     * directory lists is handed to CoreHelper.loadJars without filtering. A missing path or one
     * that is not a directory throws.
     */
    public static void loadConnectorJars(String connectorName) {

        String connectorPath = IWSaasPathUtil.getConnectorsBasePath() + connectorName;
        LOG.info("connector path :" + connectorPath);

        File file = new File(connectorPath);

        if (file.exists() && file.isDirectory()) {
            LOG.info("Loading connector specific jars for :" + connectorName);
            File[] files = file.listFiles();
            CoreHelper.loadJars(files);
        }
        else{
            throw new IWException(connectorPath+" does not exist or its not a directory. Could not load connector jars");
        }

    }

    /**
     * The job's entity id is used as the source id for the lookup.
     */
    public static Source getSourceFromJob(Job job) {
        String sourceId = job.getEntityId();
        return new SourceDAOImpl().getSource(sourceId);
    }

    /**
     * GENERIC_JDBC returns before the subtype is parsed, a STRUCTURED subtype maps to "csv", and
     * any other subtype is returned with its original case. An unknown subtype makes valueOf
     * throw.
     */
    public static String getConnectorName(Source source) {
        String sourceType = source.getSourceType();
        String connectorName = source.getSourceSubType();
        if (sourceType.equalsIgnoreCase(SourceType.GENERIC_JDBC.toString())) {
            return "genericjdbc";
        }

        SourceSubType sourceSubType = Enum.valueOf(SourceSubType.class, source.getSourceSubType().toUpperCase());
        if(sourceSubType.equals(SourceSubType.STRUCTURED)) connectorName = "csv";

        return connectorName;

    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public static String readLocalFile(String sampleDataLocalFilePath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(sampleDataLocalFilePath)));
    }

    /**
     * The path must have a parent directory part, because getParentFile() is dereferenced to
     * create the missing directories. An existing file is overwritten.
     */
    public static void writeLocalFile(String data, String localFilePath) throws IOException {
        File file = new File(localFilePath);
        file.getParentFile().mkdirs();
        try (FileWriter fileWriter = new FileWriter(localFilePath)) {
            fileWriter.write(data);
            fileWriter.flush();
        }
    }


    /**
     * The cast fails with ClassCastException when the top-level JSON value is not an object, for
     * example an array.
     */
    public static JSONObject getJSONObjectFromString(String stringToConvert) throws ParseException {
        JSONParser parser = new JSONParser();
        return (JSONObject) parser.parse(stringToConvert);
    }

    public static String getStringFromJSONObject(JSONObject jsonObjectToConvert){
        return jsonObjectToConvert.toString();
    }

    /**
     * A failure, including a missing file, is only logged, so callers never see an exception.
     */
    public static void deleteFile(String filePath){
        File f = new File(filePath);
        try {
            Files.delete(f.toPath());
        } catch (IOException e) {
            LOG.error(e);
        }
    }

    /**
     * Matches the table id without regard to case. If several job entries match, the last one
     * wins, and with no match the result is an empty list.
     */
    public static List<Segment> getSegmentsToBeCrawled(Job job, Table table){
        List<Segment> chunksFromJob = new ArrayList<>();

        for(Job.Params.Table tableFromJob: job.getParams().getTables()){
            if(table.getId().equalsIgnoreCase(tableFromJob.getId())){
                chunksFromJob = getChunksFromJob(tableFromJob);
            }
        }
        return chunksFromJob;
    }

    /**
     * Any exception while reading the segment list, such as a null list, becomes "No Chunks
     * selected". An empty list returns a new empty list rather than the stored one.
     */
    public static List<Segment> getChunksFromJob(Job.Params.Table tableObj){

        List<Segment> chunksFromJob = new ArrayList<>();

        try {
            if(!tableObj.getSegmentList().isEmpty()) {
                chunksFromJob = tableObj.getSegmentList();
            }
        } catch (Exception e){
            throw new IWException("No Chunks selected");
        }

        return chunksFromJob;
    }

    /**
     * In per-segment mode the caller's statuses are used as given. In single-job mode every
     * segment the job asked for gets "ingested" if all chunks passed and "failed" otherwise. The
     * merged chunk document is then written back. Any failure is logged and rethrown as
     * IWException.
     */
    public static void updateCrawledSegmentStatus(Job job, Map<Segment, String> crawledSegmentStatusMap, Table tableFromMetaStore, boolean runSegmentsInSingleJob, boolean allChunksPassed) {

        Map<Segment, String> segmentStatusMap = new HashMap<>();

        try {
            if(!runSegmentsInSingleJob){
                segmentStatusMap = crawledSegmentStatusMap;
            } else{
                String status = "failed";
                if(allChunksPassed){
                    status = "ingested";
                }

                List<Segment> chunksToBeCrawled = getSegmentsToBeCrawled(job, tableFromMetaStore);
                for (Segment segment: chunksToBeCrawled) {
                    segmentStatusMap.put(segment, status);
                }
            }

            TableChunkDAOImpl tableChunkDAO = new TableChunkDAOImpl();
            TableChunk tableChunk = getUpdatedTableChunk(job, tableFromMetaStore.getId(), segmentStatusMap);

            tableChunkDAO.updateTableChunk(tableChunk);


        } catch (Exception e){
            LOG.error("Error while updating segment status");
            throw new IWException(e);
        }
    }

    /**
     * Adds the ingested counts of the crawled segments to the table's row count, starting from 0
     * when the count is null. It reads the first "table_segments" document for the table. A failed
     * table update is only logged.
     */
    public static void updateTableDetails(List<Segment> segmentsToBeCrawled, Table table) {

        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        Long rowCount = table.getRowCount();

        rowCount = (rowCount == null)? 0L: rowCount;

        JSONObject query = new JSONObject();
        query.put("table_id", DAOHelper.getMongoIdObject(table.getId()));

        JSONArray tableChunkList = metaDBService.find("table_segments", query);

        TableChunk tableChunk = null;

        try {
            tableChunk = new TableChunkDAOImpl().getTableChunk((JSONObject) tableChunkList.get(0));
        } catch (java.text.ParseException e) {
            LOG.info("Failed to parse table chunk list json object");
            throw new IWException(e);
        }
        List<Segment> segmentList = tableChunk.getSegmentList();

        // Segment ids are compared without regard to case. Each match adds that segment's count,
        // so an id listed twice in the job is counted twice.
        for (Segment segmentJob: segmentsToBeCrawled){
            for(Segment segmentTableChunk: segmentList){
                if(segmentTableChunk.getSegmentId().equalsIgnoreCase(segmentJob.getSegmentId())) {
                    rowCount += segmentTableChunk.getIngestedRecordsCount();
                }
            }
        }

        table.setRowCount(rowCount);
        try {
            LOG.info("Updating table Row count: " + rowCount);
            new TableDAOImpl().updateTable(table);
        } catch (Exception e) {
            LOG.error("failed to update table rowcount");
        }
    }


    /**
     * Loads the table's single chunk document, applies the new statuses to matching segments, and
     * returns it without saving; the caller persists it.
     */
    public static TableChunk getUpdatedTableChunk(Job job, String tableId, Map<Segment, String> crawledSegmentStatusMap) throws java.text.ParseException {
        JSONObject query = new JSONObject();
        query.put("table_id", DAOHelper.getMongoIdObject(tableId));

        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
        JSONArray tableChunkObj = metaDBService.find("table_segments", query);

        // Exactly one chunk document per table is required, so zero or several matches throw.
        if (tableChunkObj.size() == 0) {
            throw new IWException("No entries for the table in chunk collection");
        }
        else if (tableChunkObj.size() > 1){
            throw new IWException("More than one entries for the same table in chunk collection");
        }
        TableChunk tableChunk = new TableChunkDAOImpl().getTableChunk((JSONObject) tableChunkObj.get(0));

        List<Segment> chunkList = tableChunk.getSegmentList();

        if (chunkList == null || chunkList.isEmpty()) {
            throw new IWException("Chunklist for table" + tableId+" is empty");
        }

        Integer segmentsIngestedCount = tableChunk.getSegmentsIngestedCount();
        Integer newSegmentsIngested = 0;

        // Applies each status to every segment in the stored list whose id matches without regard
        // to case.
        for (Map.Entry<Segment, String> entry: crawledSegmentStatusMap.entrySet()) {
            LOG.info("Updating chunk "+ entry.getKey().toString()+" status to "+entry.getValue());
            String segmentId = entry.getKey().getSegmentId();
            String status = entry.getValue();
            for (Segment segment : chunkList) {
                if(segmentId.equalsIgnoreCase(segment.getSegmentId())) {
                    segment.setStatus(status);

                    // For an "ingested" status, looks up the metrics record of this job and table
                    // for this segment with job status SUCCEEDED.
                    if (status.equalsIgnoreCase("ingested")) {

                        JSONObject queryMetrics = new JSONObject();
                        queryMetrics.put("table_id", DAOHelper.getMongoIdObject(tableId));
                        queryMetrics.put("job_id", DAOHelper.getMongoIdObject(job.getId()));
                        queryMetrics.put("segment.segment_id", segment.getSegmentId());
                        queryMetrics.put("job_status", "SUCCEEDED");
                        JSONArray segmentMetricsList = metaDBService.find("metrics_table_ingestion", queryMetrics);

                        if (!segmentMetricsList.isEmpty()) {
                            // Takes the fetched row count from the first matching metrics record.
                            // With no record, the stored count is left as it was.
                            long ingestedRecordsCount = ((Number)(((JSONObject) segmentMetricsList.get(0)).get("number_of_rows_fetched"))).longValue();
                            LOG.info("ingestedRecordsCount for segment " + segment.toString() + " : " + ingestedRecordsCount);
                            segment.setIngestedRecordsCount(ingestedRecordsCount);
                        }

                        // Stamps the success time and counts the segment toward the ingested
                        // total.
                        segment.setLastSuccessfulJobTime(new Date());
                        newSegmentsIngested++;
                    }
                }
            }
        }
        // Adds the new successes to the stored total; for example a stored 3 plus two newly
        // ingested segments gives 5.
        tableChunk.setSegmentsIngestedCount(segmentsIngestedCount + newSegmentsIngested);

        return tableChunk;
    }

    public static String getSegmentQuery(String jobId, String segmentId, String lastIngestedCdcValue){
        // Uses the first table in the job's params and then loads the job and its table and source
        // from the metadata store.
        String tableId = new JobDAOImpl().getJob(jobId).getParams().getTables().get(0).getId();
        Job job = new JobDAOImpl().getJob(jobId);
        Table tableFromMetaStore = new TableDAOImpl().getTable(tableId);
        Source source = new SourceDAOImpl().getSource(tableFromMetaStore.getSourceId());

        // The query generator is chosen through the class resolver for this source and table.
        AbstractQueryGenerator queryGenerator = ClassResolverFactory.getClassResolver(source,false).getQueryGenerator(tableFromMetaStore, source);
        List<Segment> segmentsToBeCrawled = CrawlHelper.getSegmentsToBeCrawled(job, tableFromMetaStore);

        for(Segment segment: segmentsToBeCrawled){
            if(segment.getSegmentId().equalsIgnoreCase(segmentId)){
                return queryGenerator.getChunkLoadQuery(segmentsToBeCrawled, segment, lastIngestedCdcValue);
            }
        }
        // Returns null when the segment id is not among the job's segments, unlike
        // getSegmentFromSegmentId, which throws.
        return null;
    }

    /**
     * Looks the segment up among the job's segments for this table, ignoring case, and throws if
     * it is not there.
     */
    public static Segment getSegmentFromSegmentId(String segmentId, Job job, Table table) {
        List<Segment> segmentsFromJob = getSegmentsToBeCrawled(job, table);
        for (Segment segment: segmentsFromJob) {
            if(segment.getSegmentId().equalsIgnoreCase(segmentId)){
                return segment;
            }
        }
        throw new IWException("Unknown segement Id "+ segmentId);
    }
}
