/*
 * Static helpers for a Spark ingestion job: they read table settings from a JSON object, collect
 * the source files and their modification times, and configure cloud storage access on the
 * SparkContext's Hadoop configuration. They also build CREATE TABLE text and run the watermark,
 * error-count and partition-recovery SQL. getSourceFileDetails supplies the path-to-seconds map,
 * and getFilePaths turns it into an array. The storage setters and getConfWithStorageKeys change
 * the SparkContext's own Hadoop configuration, so call them before any read that needs those
 * credentials. Most helpers log a failure and rethrow it wrapped in IWException; the metrics and
 * event helpers only log it.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.core.job.utils.IWCustomEvent;
import io.milerix.saas.ingestion.core.job.utils.IWCustomEventActions;
import io.milerix.saas.ingestion.dao.impl.FilesIngestionAuditDAOImpl;
import io.milerix.saas.ingestion.dao.impl.MetricsTableIngestionDAOImpl;
import io.milerix.saas.ingestion.pojo.FilesIngestionAudit;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CrawlUtil {

    public static final Logger LOG = Logger.getLogger(CrawlUtil.class);
    /**
     * Both constants are set once, when the class loads. The default paging limit is read as a
     * string and parsed only when it is used.
     */
    public static final ConfigService configService = ConfigServiceFactory.getConfigService();
    public static final String META_DB_LIMIT_DEFAULT = configService.getString("meta_db_limit_default", "1000");

    /**
     * Returns a map from source file path to modification time in epoch seconds, as a string. A
     * value may be null when no time is known. Keys are unique, so a repeated path keeps the value
     * from the last record that has it. Any failure is logged and rethrown as IWException.
     */
    public static Map<String, String> getSourceFileDetails(JSONObject tableDetails, String tableId) {
        try {
            Map<String, String> sourceFilesDetails = new HashMap<>();
            FilesIngestionAuditDAOImpl fiadi = new FilesIngestionAuditDAOImpl();
            String hostType = (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "hostType");
            String sourceFilePath = (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "sourceFilePath");
            String jobType = (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "job_type");
            // A chunk load that does not run its segments in one job handles the single
            // sourceFilePath from the table details. Every other case pages through the audit
            // records. A missing job_type or runSegmentsInSingleJob entry fails here, and that
            // failure is wrapped by the catch below.
            if (jobType.equalsIgnoreCase("source_crawl_chunk_load") && !(Boolean) DistJobsUtil.getValueFromJsonObject(tableDetails, "runSegmentsInSingleJob")) {
                String filePath;
                if ("cloud".equalsIgnoreCase(hostType)) {
                    filePath = sourceFilePath;
                } else {
                    filePath = (new Path(sourceFilePath)).toUri().getPath();
                }

                String fileModifiedTimeStamp = getFileModifiedTimestamp(filePath);
                if (StringUtils.isEmpty(fileModifiedTimeStamp)) {
                    // getFileModifiedTimestamp returns null when the file status can't be read. In
                    // that case the table-level tpt_segment_file_ts setting is used instead, or a
                    // fixed default string when that setting is absent.
                    fileModifiedTimeStamp = ConfigServiceFactory.getConfigService().getString("tpt_segment_file_ts", "000000000", ConfigType.ENTITY, "table", tableId);
                }
                sourceFilesDetails.put(filePath, fileModifiedTimeStamp);
            } else {
                // The page size comes from the table-level meta_db_limit setting and falls back to
                // the class default. A non-numeric value throws NumberFormatException, which is
                // then wrapped.
                long limit = Long.parseLong(ConfigServiceFactory.getConfigService().getString("meta_db_limit", META_DB_LIMIT_DEFAULT, ConfigType.ENTITY, "table", tableId));
                long skip = 0L;
                List<FilesIngestionAudit> filesToIngest;
                // Page through the audit records until an empty page is returned
                do {
                    filesToIngest = fiadi.getFilesToIngest(tableId, skip, limit);
                    Iterator<FilesIngestionAudit> auditIterator = filesToIngest.iterator();

                    while (auditIterator.hasNext()) {
                        FilesIngestionAudit audit = auditIterator.next();
                        String filePath;
                        if ("cloud".equalsIgnoreCase(hostType)) {
                            filePath = audit.getSourceFilePath();
                        } else {
                            filePath = (new Path(audit.getSourceFilePath())).toUri().getPath();
                        }

                        // The audit time is converted from milliseconds to seconds, so 5000 ms
                        // becomes "5". Without an audit time, only dbfs hosts ask the file system;
                        // other hosts store null.
                        if (audit.getModifiedTimestamp() != null) {
                            sourceFilesDetails.put(filePath, String.valueOf(audit.getModifiedTimestamp().getTime() / 1000L));
                        } else if ("dbfs".equalsIgnoreCase(hostType)) {
                            String fileModifiedTimeStamp = getFileModifiedTimestamp(filePath);
                            sourceFilesDetails.put(filePath, fileModifiedTimeStamp);
                        } else {
                            sourceFilesDetails.put(filePath, null);
                        }
                    }
                    // The offset grows by one page each pass. With limit 1000 and 2500 records,
                    // the queries use skip 0, 1000, 2000 and 3000, and the empty fourth page ends
                    // the loop.
                    skip += limit;
                } while (!filesToIngest.isEmpty());
            }
            return sourceFilesDetails;
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

    /**
     * Gets the file's modification time from the Hadoop file system chosen by the path's scheme,
     * using a fresh default Configuration, and returns whole seconds as a string. Any failure is
     * logged at info level and returns null instead of throwing.
     */
    public static String getFileModifiedTimestamp(String filePath) {
        try {
            Path file = new Path(filePath);
            FileSystem fs = file.getFileSystem(new Configuration());
            FileStatus fls = fs.getFileStatus(new Path(filePath));
            long modifiedTimeInSeconds = fls.getModificationTime() / 1000L;
            return String.valueOf(modifiedTimeInSeconds);
        } catch (Exception e) {
            LOG.info("error in getting FileModifiedTimestamp " + ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns the map's keys in HashMap iteration order, which the map does not define. An empty
     * map gives an empty array.
     */
    public static String[] getFilePaths(Map<String, String> sourceFileDetails) {
        try {
            List<String> filePaths = new ArrayList<>();
            for (Map.Entry<String, String> file : sourceFileDetails.entrySet()) {
                filePaths.add(file.getKey());
            }
            return filePaths.toArray(new String[filePaths.size()]);
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

    /**
     * The storageFormat value is upper-cased and matched to a StorageFormat constant, with "delta"
     * as the default. So "parquet" gives "parquet", and "databricks_avro" gives the Avro data
     * source package name. A string that matches no constant fails inside Enum.valueOf with
     * IllegalArgumentException before the switch runs.
     */
    public static String getStorageFormat(JSONObject tableDetails) {
        StorageFormat writeFormat = Enum.valueOf(StorageFormat.class, ((String) DistJobsUtil.getValueFromJsonObject(tableDetails, "storageFormat", "delta")).toUpperCase());
        switch (writeFormat) {
            case ORC:
            case PARQUET:
            case DELTA:
            case CSV:
            case AVRO:
                return writeFormat.name().toLowerCase();
            case DATABRICKS_AVRO:
                return "com.databricks.spark.avro";
            default:
                throw new IWException("Unsupported write format");
        }
    }
    /**
     * Same mapping as the JSON overload, for a constant the caller already has. Any constant not
     * listed reaches the default branch and throws IWException.
     */
    public static String getStorageFormat(StorageFormat storageFormat) {
        switch (storageFormat) {
            case ORC:
            case PARQUET:
            case DELTA:
            case CSV:
            case AVRO:
                return storageFormat.name().toLowerCase();
            case DATABRICKS_AVRO:
                return "com.databricks.spark.avro";
            default:
                throw new IWException("Unsupported write format");
        }
    }

    /**
     * Maps the saveMode entry, case-insensitively, to Spark's SaveMode. "overwrite" is passed as
     * the default value to the lookup. Only overwrite and append are accepted; anything else
     * throws IWException.
     */
    public static SaveMode getWriteMode(JSONObject tableDetails) {
        String writeMode = (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "saveMode", "overwrite");
        if (writeMode.equalsIgnoreCase("Overwrite")) {
            return SaveMode.Overwrite;
        } else if (writeMode.equalsIgnoreCase("append")) {
            return SaveMode.Append;
        } else {
            throw new IWException("Unsupported write mode");
        }
    }

    /**
     * Same mapping for a string that is passed in directly. A null saveMode throws
     * NullPointerException.
     */
    public static SaveMode getWriteMode(String saveMode) {
        if (saveMode.equalsIgnoreCase("overwrite")) {
            return SaveMode.Overwrite;
        } else if (saveMode.equalsIgnoreCase("append")) {
            return SaveMode.Append;
        } else {
            throw new IWException("Unsupported write mode");
        }

    }

    public static String getTargetTableName(JSONObject tableDetails) {
        return (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "targetTableName", "");
    }

    public static String getTargetPath(JSONObject tableDetails) {
        return (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "targetPath");
    }

    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Boolean getDefaultValueForIsDeleted() {
        return false;
    }

    /**
     * The null check covers a stored value that is JSON null, so the result is never null. A
     * non-boolean value throws ClassCastException.
     */
    public static boolean isSCD2Table(JSONObject tableDetails) {
        Boolean isSCD2Table = (Boolean) DistJobsUtil.getValueFromJsonObject(tableDetails, "isSCD2Table", false);
        if (isSCD2Table == null) {
            return false;
        }
        return isSCD2Table;
    }

    /**
     * The result is unboxed directly, so a stored JSON null here throws NullPointerException.
     */
    public static boolean isArchiveEnabled(JSONObject tableDetails) {
        return (boolean) DistJobsUtil.getValueFromJsonObject(tableDetails, "isArchiveEnabled", false);
    }

    public static Boolean getDefaultValueForIsActive() {
        return true;
    }

    /**
     * Returns a fixed far-future timestamp, as a new object on each call.
     */
    public static Timestamp getEndTimestamp() {
        return Timestamp.valueOf("9999-12-31 00:00:00.000");
    }

    public static String getWaterMarkColumn(JSONObject tableDetails) {
        return (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "watermarkColumn", null);
    }

    /**
     * Each element of partitionKeys must be a JSON object, or the cast throws ClassCastException.
     * A missing key gives an empty list.
     */
    public static List<JSONObject> getParitionKeysAsList(JSONObject tableDetails) {
        List<JSONObject> partitionColumns = new ArrayList<JSONObject>();
        JSONArray partitionKeys = (JSONArray) DistJobsUtil.getValueFromJsonObject(tableDetails, "partitionKeys", new JSONArray());
        for (Object partitionKey : partitionKeys) {
            partitionColumns.add((JSONObject) partitionKey);
        }
        return partitionColumns;
    }

    public static String getTargetSchemaName(JSONObject tableDetails) {
        return (String) DistJobsUtil.getValueFromJsonObject(tableDetails, "targetSchemaName", null);
    }

    /**
     * Appends a single "/" only when the path lacks one, so "a/b" becomes "a/b/" and "a/b/" is
     * unchanged. A null path throws NullPointerException with the message "Path cannot be null".
     */
    public static String addSeparatorIfNotExists(String path) {
        checkIfNonNull(path);
        if (!path.endsWith("/")) {
            path = path + '/';
        }
        return path;
    }

    private static String checkIfNonNull(String path) {
        return checkNotNull(path, "Path cannot be null");
    }


    /**
     * Metrics insertion is best effort: a failure is logged and swallowed, so it does not fail the
     * ingestion run.
     */
    public static void addIngestionMetrics(MetricsTableIngestion metricsTableIngestion) {
        try {
            MetricsTableIngestionDAOImpl metricsTableIngestionDAO = new MetricsTableIngestionDAOImpl();
            metricsTableIngestionDAO.insertMetricsTableIngestion(metricsTableIngestion);
        } catch (Exception e) {
            LOG.error("Error while inserting ingestion metrics");
            LOG.error(e);
        }
    }

    /**
     * When merge is not requested the result is false. When merge is requested without a crawl, it
     * is true. When both are requested, it is true only if the crawl status equals SUCCESS. A null
     * crawlJobStatus throws only on that last path.
     */
    public static boolean shouldRunMerge(boolean isRunCrawl, boolean isRunMerge, DistJobStatus crawlJobStatus) {
        boolean runMerge = false;
        if (isRunMerge) {
            if (isRunCrawl) {
                if (crawlJobStatus.equals(DistJobStatus.SUCCESS)) {
                    runMerge = true;
                } else {
                    runMerge = false;
                }
            } else {
                runMerge = true;
            }
        }
        return runMerge;
    }


    /**
     * Sleeps a fixed five seconds, because Spark's listener bus delivers events asynchronously. An
     * interrupt is logged, and the thread's interrupt flag is not restored.
     */
    public static void waitForEventToBeReceived() {
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Turns a false crawl status into an IWException naming the target table from the crawl
     * options; a true status does nothing.
     */
    public static void postCrawlActions(TableOptions tableOptions, boolean jobStatus) {
        if (!jobStatus) {
            throw new IWException("Table crawl failed for table " + tableOptions.getCrawlOptions().getTargetTableName());
        }
    }

    /**
     * A null listener or session raises IWException inside the try. The catch wraps it again, so
     * the caller sees an IWException whose cause is an IWException.
     */
    public static void removeIngestionListener(IWIngestionListener listener, SparkSession spark) {
        try {
            if (listener == null || spark == null) {
                throw new IWException("Could not remove listener");
            }
            spark.sparkContext().removeSparkListener(listener);
        } catch (Exception e) {
            throw new IWException(e);
        }
    }

    /**
     * Registers the listener on the SparkContext. It should be paired with
     * removeIngestionListener, otherwise it keeps getting events after the job. Null handling is
     * the same as for removal.
     */
    public static void configureIngestionListener(IWIngestionListener listener, SparkSession spark) {
        try {
            if (listener == null || spark == null) {
                throw new IWException("Could not initialize listener");
            }
            spark.sparkContext().addSparkListener(listener);
        } catch (Exception e) {
            throw new IWException(e);
        }
    }

    /**
     * Adds a "jobId=<id>" folder to the bad records path after the path helper has run. If that
     * helper gives "/bad/" for "/bad", job 42 maps to "/bad/jobId=42".
     */
    public static String getJobIdAppendedBadRecordsPath(String badRecordsPath, String jobId) {
        return IWSaasPathUtil.addSeparatorIfNotExists(badRecordsPath) + "jobId=" + jobId;
    }

    /**
     * An empty accessType is treated as account_key. For account "acct" this sets
     * fs.azure.account.key.acct.blob.core.windows.net to the key, or the usgovcloudapi.net host
     * when gov cloud is on. "none" sets an empty SAS entry for the container and account. Any
     * other access type changes nothing.
     */
    public static void setWASBSparkConfiguration(SparkSession spark, String accessType, String containerName, String accountName, String accountKey, boolean supportGovCloud) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "account_key";
        }
        String wasbExtension = supportGovCloud ? "blob.core.usgovcloudapi.net" : "blob.core.windows.net";
        if (accessType.equalsIgnoreCase("none")) {
            spark.sparkContext().hadoopConfiguration().set(
                    "fs.azure.sas." + containerName + "." + accountName + "." + wasbExtension,
                    "");
        } else if (accessType.equalsIgnoreCase("account_key")) {
            spark.sparkContext().hadoopConfiguration().set(
                    "fs.azure.account.key." + accountName + "." + wasbExtension,
                    accountKey);
        }
    }

    /**
     * Handles three schemes. s3a sets the Hadoop S3A file system and either key/secret or
     * anonymous credentials. databricks_s3a sets another S3A implementation, with fs.s3n key names
     * for credentials or its own anonymous provider. s3n accepts only credentials. An empty
     * accessType means use_access_credentials, and any other scheme or access type throws
     * IWException.
     */
    public static void setS3SparkConfiguration(SparkSession spark, String accessType, String accessKey, String accessScheme, String secretKey) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "use_access_credentials";
        }
        if ("s3a".equalsIgnoreCase(accessScheme)) {
            spark.sparkContext().hadoopConfiguration().set("fs.s3a.impl","org.apache.hadoop.fs.s3a.S3AFileSystem");
            if (accessType.equalsIgnoreCase("use_access_credentials")) {
                spark.sparkContext().hadoopConfiguration().set("fs.s3a.access.key",accessKey);
                spark.sparkContext().hadoopConfiguration().set("fs.s3a.secret.key",secretKey);
            } else if (accessType.equalsIgnoreCase("none")) {
                spark.sparkContext().hadoopConfiguration().set("fs.s3a.aws.credentials.provider","org.apache.hadoop.fs.s3a.AnonymousAWSCredentialsProvider");
            } else {
                throw new IWException("unsupported access_type configured for s3: " + accessType);
            }
        } else if ("databricks_s3a".equalsIgnoreCase(accessScheme)) {
            spark.sparkContext().hadoopConfiguration().set("fs.s3a.impl","com.databricks.s3a.S3AFileSystem");
            if (accessType.equalsIgnoreCase("use_access_credentials")) {
                spark.sparkContext().hadoopConfiguration().set("fs.s3n.awsAccessKeyId",accessKey);
                spark.sparkContext().hadoopConfiguration().set("fs.s3n.awsSecretAccessKey",secretKey);
            } else if (accessType.equalsIgnoreCase("none")) {
                spark.sparkContext().hadoopConfiguration().set("fs.s3a.aws.credentials.provider","com.databricks.s3a.AnonymousAWSCredentialsProvider");
            } else {
                throw new IWException("unsupported access_type configured for s3: " + accessType);
            }
        } else if ("s3n".equalsIgnoreCase(accessScheme)) {
            if (accessType.equalsIgnoreCase("use_access_credentials")) {
                spark.sparkContext().hadoopConfiguration().set("fs.s3n.awsAccessKeyId",accessKey);
                spark.sparkContext().hadoopConfiguration().set("fs.s3n.awsSecretAccessKey",secretKey);
            } else {
                throw new IWException("For s3n access scheme only access credential access type is supported ");
            }
        } else {
            throw new IWException("Unsupported access scheme for s3 " + accessScheme);
        }
    }

    /**
     * The three service account settings are written only for "service_account" or "none",
     * compared case-sensitively. The GCS file system class is set in every case.
     */
    public static void setGCSSparkConfiguration(SparkSession spark, String cloudAccessType, String serviceAccountEmail,
                                                String serviceAccountPrivateKeyId, String serviceAccountPrivateKey) {
        if ("service_account".equals(cloudAccessType) || "none".equals(cloudAccessType)) {
            spark.sparkContext().hadoopConfiguration().set("fs.gs.auth.service.account.email", serviceAccountEmail);
            spark.sparkContext().hadoopConfiguration().set("fs.gs.auth.service.account.private.key.id", serviceAccountPrivateKeyId);
            spark.sparkContext().hadoopConfiguration().set("fs.gs.auth.service.account.private.key", serviceAccountPrivateKey);
        }
        spark.sparkContext().hadoopConfiguration().set("fs.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem");
    }

    /**
     * Returns the reference unchanged so callers can check and assign in one step. The message
     * goes through String.valueOf, so a null message shows as "null".
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    /**
     * Builds SQL that reads the largest value of the watermark column. The aggregate always
     * returns one row, and its value is null for an empty table or an all-null column. In that
     * case the method returns null, meaning nothing has been ingested yet. Otherwise it returns
     * the value's toString, for example "42" or a timestamp string.
     */
    public static String getLastIngestedCDCValue(SparkSession spark, String schemaName, String tableName, String waterMarkColumn) {
        spark.sparkContext().setJobDescription("Getting watermark for table");
        List<Row> resultSet = spark.sql("Select max(" + waterMarkColumn + ") as lastingestedcdcValue from " + schemaName + "." + tableName).collectAsList();
        String lastIngestedCdcValue = null;
        Iterator iterator = resultSet.iterator();
        if (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (!row.isNullAt(0)) {
                lastIngestedCdcValue = row.getAs("lastingestedcdcValue").toString();
            }
        }
        return lastIngestedCdcValue;
    }

    /**
     * Posts an event that carries the error record count to the listener bus, then waits so a
     * listener can receive it. Failures are logged without their cause and are not thrown.
     */
    public static void sendErrorRecordsEvent(SparkSession spark, long errorRecordCount) {
        try {
            IWCustomEvent event = new IWCustomEvent();
            event.setAction(IWCustomEventActions.SET_ERROR_RECORD_COUNT);
            event.setErrorRecords(errorRecordCount);
            spark.sparkContext().listenerBus().post(event);
            CrawlUtil.waitForEventToBeReceived();
        } catch (Exception e) {
            LOG.error("Error while sending event to spark listnerbus");
        }
    }

    public static long getErrorRecordCount(SparkSession spark, String
            errorTableName, String
                                                   jobId) {
        // count(*) always yields one row, and Spark gives it as a long, which makes the cast
        // valid. The jobId is compared as a quoted string literal.
        List<Row> resultSet = spark.sql("select count(*) as recordCount from " + errorTableName + " where jobId = '" + jobId + "'").collectAsList();
        long rowCount = 0L;
        Iterator iterator = resultSet.iterator();
        if (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            rowCount = (long) row.getAs("recordCount");
        }
        return rowCount;
    }

    /**
     * Each naturalKeys element must be a string, or the cast throws ClassCastException. A missing
     * key gives an empty list.
     */
    public static List<String> getNaturalKeysAsList(JSONObject tableDetails) {
        List<String> naturalKeyList = new ArrayList<String>();
        JSONArray naturalKeys = (JSONArray) DistJobsUtil.getValueFromJsonObject(tableDetails, "naturalKeys", new JSONArray());
        for (Object naturalKey : naturalKeys) {
            naturalKeyList.add((String) naturalKey);
        }
        return naturalKeyList;
    }

    /**
     * Same as getNaturalKeysAsList, for the deDupColumns entry.
     */
    public static List<String> getDeDupColumnsAsList(JSONObject tableDetails) {
        List<String> deDupColumnList = new ArrayList<String>();
        JSONArray deDupColumns = (JSONArray) DistJobsUtil.getValueFromJsonObject(tableDetails, "deDupColumns", new JSONArray());
        for (Object deDupColumn : deDupColumns) {
            deDupColumnList.add((String) deDupColumn);
        }
        return deDupColumnList;
    }

    /**
     * Both branches build the Spark data source form. isHiveCompatibleTable must be non-null,
     * because it is unboxed.
     */
    public static String errorTableCreateStatement(String tableName, List<StructField> columnNames,
                                                   String partitionColumn, Boolean isHiveCompatibleTable, String location) {
        if (isHiveCompatibleTable) {
            return getSparkErrorTable(tableName, columnNames, partitionColumn, location);
        } else {
            return getSparkErrorTable(tableName, columnNames, partitionColumn, location);
        }
    }

    /**
     * Produces something like "CREATE TABLE t (`a` INT,`jobId` STRING) USING JSON PARTITIONED BY
     * (jobId) LOCATION '/p'". The partition column is named only and stays in the column list,
     * because Spark data source syntax partitions by existing columns.
     */
    private static String getSparkErrorTable(String tableName, List<StructField> columnNames, String partitionColumn, String location) {
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE TABLE ").append(tableName).append(" ");
        List<String> cols = new ArrayList<String>();
        for (StructField fld : columnNames) {
            cols.add(fld.toDDL());
        }
        createTable.append("(");
        createTable.append(String.join(",", cols)).append(")").append(" ");
        createTable.append("USING JSON").append(" ");
        createTable.append("PARTITIONED BY (").append(partitionColumn).append(")").append(" ");
        createTable.append("LOCATION ").append("'").append(location).append("'");
        return createTable.toString();
    }

    /**
     * Hive syntax must not repeat partition columns in the main column list. So fields are split
     * by case-insensitive name: a match goes into PARTITIONED BY with its type, and the rest
     * become regular columns. The clause is left out when no field matches.
     */
    private static String getHiveCompatibleErrorTable(String tableName, List<StructField> columnNames,
                                                      String partitionColumn, String location) {
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE EXTERNAL TABLE ").append(tableName).append(" ");
        List<String> cols = new ArrayList<String>();
        List<String> partitionColumnsList = new ArrayList<String>();
        for (StructField fld : columnNames) {
            if (fld.name().equalsIgnoreCase(partitionColumn)) {
                partitionColumnsList.add(fld.toDDL());
            } else {
                cols.add(fld.toDDL());
            }
        }
        createTable.append("(");
        createTable.append(String.join(",", cols)).append(")").append(" ");
        if (!partitionColumnsList.isEmpty()) {
            createTable.append("PARTITIONED BY (");
            createTable.append(String.join(",", partitionColumnsList));
            createTable.append(")").append(" ");
        }
        createTable.append("ROW FORMAT SERDE 'org.apache.hive.hcatalog.data.JsonSerDe'").append(" ");
        createTable.append("LOCATION ").append("'").append(location).append("'");
        return createTable.toString();
    }

    /**
     * The schema prefix is added only when schemaName is non-empty. A null isHiveCompatibleTable
     * throws when unboxed, and like other failures it is logged and wrapped in IWException.
     */
    public static String createTableStatement(String schemaName, String tableName, List<String> partitionColumns, String storageFormat,
                                              String targetLocation, StructType dfschema, Boolean isHiveCompatibleTable) {
        try {
            if (org.apache.commons.lang.StringUtils.isNotEmpty(schemaName)) {
                tableName = schemaName + "." + tableName;
            }
            if (isHiveCompatibleTable) {
                return getHiveCompatibleCreateTableStatement(tableName, partitionColumns, storageFormat, targetLocation, dfschema);
            } else {
                return getSparkCreateTable(tableName, partitionColumns, storageFormat, targetLocation, dfschema);
            }
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

    /**
     * All schema fields stay in the column list. Partition columns are given by name in the
     * caller's order, and the clause is left out for an empty list. The result looks like "CREATE
     * TABLE s.t ( `a` INT,`p` STRING) USING parquet PARTITIONED BY (p)  LOCATION '/x'".
     */
    private static String getSparkCreateTable(String tableName, List<String> partitionColumns, String storageFormat,
                                              String targetLocation, StructType dfschema) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append(tableName);
        query.append(" ( ");
        List<String> cols = new ArrayList<String>();
        StructField[] fields = dfschema.fields();
        for (StructField fld : fields) {
            cols.add(fld.toDDL());
        }
        query.append(String.join(",", cols)).append(")");
        query.append(" USING ").append(storageFormat);
        if (!partitionColumns.isEmpty()) {
            query.append(" PARTITIONED BY ").append("(").append(String.join(",", partitionColumns)).append(") ");
        }
        query.append(" LOCATION ").append("'").append(targetLocation).append("'");
        return query.toString();
    }

    /**
     * Fields are compared to partition columns by their full DDL text. A field is removed from the
     * main list only when name, type and the rest of its DDL match exactly, which holds here
     * because both come from the same StructField.
     */
    private static String getHiveCompatibleCreateTableStatement(String tableName, List<String> partitionColumns,
                                                                String storageFormat, String targetLocation, StructType dfschema) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE EXTERNAL TABLE ").append(tableName);
        query.append(" ( ");
        List<String> cols = new ArrayList<String>();
        StructField[] fields = dfschema.fields();
        List<String> partitionColumnsList = getPartitionColumnsList(partitionColumns, fields);
        for (StructField fld : fields) {
            if (!partitionColumnsList.contains(fld.toDDL())) {
                cols.add(fld.toDDL());
            }
        }
        query.append(String.join(",", cols)).append(")");
        if (!partitionColumnsList.isEmpty()) {
            query.append(" PARTITIONED BY ").append("(").append(String.join(",", partitionColumnsList)).append(") ");
        }
        query.append(" STORED AS ").append(storageFormat);
        query.append(" LOCATION ").append("'").append(targetLocation).append("'");
        return query.toString();
    }


    /**
     * Partition columns appear in the order of the caller's list, not the schema order. Names are
     * matched case-insensitively, and a name with no schema field is dropped without notice. A
     * duplicated name in the input appears twice.
     */
    private static List<String> getPartitionColumnsList(List<String> partitionColumns, StructField[] fields) {
        List<String> partitionColumnsList = new ArrayList<String>();
        partitionColumns.forEach(partColumn ->
                Arrays.stream(fields).forEach(column -> {
                    if (partColumn.equalsIgnoreCase(column.name())) {
                        partitionColumnsList.add(column.toDDL());
                    }
                })
        );
        return partitionColumnsList;
    }


    /**
     * Does nothing for unpartitioned tables. Hive-compatible tables run MSCK REPAIR with a
     * backtick-quoted name. Otherwise the current database is set first, because recoverPartitions
     * gets the bare table name. If that fails, the error is logged and recovery still runs against
     * whatever database is current.
     */
    public static void recoverPartitions(SparkSession spark, String schemaName, String tableName,
                                         List<String> partitionColumns, Boolean isHiveCompatibleTable) {
        if (!partitionColumns.isEmpty()) {
            if (isHiveCompatibleTable) {
                spark.sql("MSCK REPAIR TABLE `" + schemaName + "`.`" + tableName + "`");
            } else {
                try {
                    spark.catalog().setCurrentDatabase(schemaName);
                } catch (Exception e) {
                    LOG.info("If jobs are failing with error 'ALTER TABLE RECOVER PARTITIONS only works on partitioned tables' then set :- create_hive_compatible_target_table at table level to 'true' and try");
                    e.printStackTrace();
                    LOG.error(e);
                }
                spark.catalog().recoverPartitions(tableName);
            }
        }
    }

    /**
     * Copies every storage property onto the SparkContext's live Hadoop configuration, replacing
     * existing keys. The returned object is that same shared configuration, so the change affects
     * every later file access in the session.
     */
    public static Configuration getConfWithStorageKeys(SparkSession spark, FSConfiguration fsConfiguration) {
        Configuration conf = spark.sparkContext().hadoopConfiguration();
        fsConfiguration.fsConfigurationProperties().forEach(conf::set);
        return conf;
    }
}
