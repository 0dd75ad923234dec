/*
 * Static helpers that the ingestion jobs call to turn stored job, source and table records and
 * settings into values they run with: job and sync classification, storage paths and Hadoop
 * configurations, cloud credential keys, file listings, JDBC properties, data masking and extra
 * jars. Settings come from the ConfigService fetched anew on each call; records come from the DAOs
 * and the metadata DB. Credential builders produce Hadoop Configurations that the set* methods
 * copy into an IWConfiguration under the spark.hadoop. prefix. The three file listings share one
 * name filter and collect into path-keyed, insertion-ordered maps. The set of jars already on the
 * class path is shared mutable state, updated inside a synchronized method.
 */
package io.milerix.saas.ingestion.core.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.IngestionEncryptionUtils;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceFileDetails;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.ingest.utils.StorageFormat;
import io.milerix.saas.ingestion.core.job.ingest.utils.SyncType;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.utils.JobType;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.dao.impl.PendingCDCDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.PendingCDC;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Shared helpers of the ingestion core: job parameters, table settings, paths, file listings,
 * storage credentials, JDBC properties, data masking and connector jars.
 */
public class CoreHelper {
    private static final Logger LOG = Logger.getLogger(CoreHelper.class);

    /**
     * Last fallback of getDeDupColumns, used when neither the dedupe_columns setting nor a
     * watermark column is set.
     */
    private static final String DEFAULT_DEDUP_COLUMN = "ziw_target_timestamp";
    /**
     * Prepended to every Hadoop key copied by putSparkHadoopConfigs, turning it into a Spark
     * configuration key.
     */
    private static final String SPARK_HADOOP_PREFIX = "spark.hadoop.";
    /**
     * Absolute, normalized paths of jars already added by addToClassPath; a concurrent set shared
     * by all threads, so each jar is added at most once for the life of this class.
     */
    private static final Set<String> LOADED_JARS = ConcurrentHashMap.newKeySet();

    /**
     * Only static helpers; no instances.
     */
    private CoreHelper() {
    }

    /**
     * Fetched on every call, so each helper sees whatever service the factory currently returns.
     */
    private static ConfigService config() {
        return ConfigServiceFactory.getConfigService();
    }

    // ---------------------------------------------------------------- params and classification

    /**
     * Base32 (with padding) of the JSON text; AbstractInteractiveJob.getDecodedParams reverses it.
     */
    public static String getEncodedParams(JSONObject params) {
        // Base32 output holds only upper-case letters, digits 2 to 7 and "=", so the parameters
        // can travel as one argument without quoting; the bytes come from the platform default
        // charset.
        return new String(new Base32().encode(params.toJSONString().getBytes()));
    }

    /**
     * The proxy settings in the form ProxyServerConfiguration reads. The four required keys are
     * always present; the timeouts only when set, so that their defaults apply otherwise.
     */
    public static JSONObject getProxyServerConfiguration() {
        ConfigService configService = config();
        JSONObject proxy = new JSONObject();
        // Whatever getString returns for the four required keys is put, null included.
        proxy.put("ip", configService.getString("proxy_server_host", ConfigType.STATIC));
        proxy.put("port", configService.getString("proxy_server_port", ConfigType.STATIC));
        proxy.put("delegationToken", configService.getString("default_delegation_token", ConfigType.STATIC));
        proxy.put("proxy_server_scheme", configService.getString("proxy_server_scheme", ConfigType.STATIC));
        String readTimeout = configService.getString("read_timeout", ConfigType.STATIC);
        // isNotEmpty treats null and "" alike, so an empty setting leaves the key out entirely.
        if (StringUtils.isNotEmpty(readTimeout)) {
            proxy.put("read_timeout", readTimeout);
        }
        String connectTimeout = configService.getString("connect_timeout", ConfigType.STATIC);
        if (StringUtils.isNotEmpty(connectTimeout)) {
            proxy.put("connect_timeout", connectTimeout);
        }
        return proxy;
    }

    /**
     * Spark settings of a table: a JSON object, or "key=value" items separated by ";" or ",".
     */
    public static Map<String, String> getSparkConfigs(String sparkConfigsAsString) {
        // LinkedHashMap keeps the given order; a repeated key overwrites the earlier value but
        // keeps its first position.
        Map<String, String> sparkConfigs = new LinkedHashMap<>();
        if (StringUtils.isBlank(sparkConfigsAsString)) {
            return sparkConfigs;
        }
        String text = sparkConfigsAsString.trim();
        // A leading brace selects JSON parsing; non-string values become their text, e.g.
        // {"spark.executor.cores":4} yields the value "4".
        if (text.startsWith("{")) {
            try {
                JSONObject json = (JSONObject) new JSONParser().parse(text);
                for (Object key : json.keySet()) {
                    sparkConfigs.put(String.valueOf(key), String.valueOf(json.get(key)));
                }
            } catch (Exception e) {
                // Any parse or cast error becomes an IWException carrying the untrimmed input.
                throw new IWException("Invalid spark configuration " + sparkConfigsAsString, e);
            }
            return sparkConfigs;
        }
        // Example: "a=1; b = x=y,,c" splits into "a=1", " b = x=y", "" and "c"; the first "="
        // divides key from value, so b maps to "x=y", the empty item is dropped silently and "c"
        // is logged and skipped.
        for (String item : text.split("[;,]")) {
            int separator = item.indexOf('=');
            // A separator of 0 means the item starts with "=" and has no key; -1 means there is no
            // "=" at all.
            if (separator <= 0) {
                if (StringUtils.isNotBlank(item)) {
                    LOG.warn("Skipping spark configuration item without a key: " + item);
                }
                continue;
            }
            sparkConfigs.put(item.substring(0, separator).trim(), item.substring(separator + 1).trim());
        }
        return sparkConfigs;
    }

    public static Map<String, Job.Params.Table> getTableIdToTableFromJobMap(List<Job.Params.Table> tablesFromJob) {
        // A null list gives an empty map; a later table with the same id replaces an earlier one
        // but keeps its position.
        Map<String, Job.Params.Table> tableIdToTable = new LinkedHashMap<>();
        if (tablesFromJob != null) {
            for (Job.Params.Table table : tablesFromJob) {
                tableIdToTable.put(table.getId(), table);
            }
        }
        return tableIdToTable;
    }

    /**
     * Maps the stored job type (e.g. "source_crawl_chunk_load", "source_cdc") to JobType. A name
     * that is a JobType constant itself, with or without the "source_" prefix, is taken as is.
     */
    public static JobType getJobType(Job job) {
        String jobType = job.getJobType();
        if (StringUtils.isEmpty(jobType)) {
            throw new IWException("Job " + job.getId() + " has no job type");
        }
        // Trimmed and lower-cased first, so " SOURCE_CDC " still maps to CDC.
        String name = jobType.trim().toLowerCase();
        switch (name) {
            case "source_crawl":
            case "source_truncate_reload":
                return JobType.FULL_LOAD;
            case "source_cdc":
                return JobType.CDC;
            case "source_all":
                return JobType.CDC_MERGE;
            case "source_merge":
            case "source_table_merge":
                return JobType.MERGE;
            case "source_crawl_chunk_load":
                return JobType.CHUNK_LOAD;
            case "source_export":
                return JobType.EXPORT;
            case "source_sample_data_crawl":
                return JobType.SAMPLE_DATA_CRAWL;
            default:
                // Fallback for names outside the table above, e.g. "source_full-load" becomes
                // "SOURCE_FULL_LOAD", which is no constant, so the second candidate "FULL_LOAD" is
                // tried and matches. Without the prefix both candidates are the same string,
                // checked twice.
                String constant = name.toUpperCase().replace('-', '_');
                for (String candidate : Arrays.asList(constant, StringUtils.removeStart(constant, "SOURCE_"))) {
                    for (JobType value : JobType.values()) {
                        if (value.name().equals(candidate)) {
                            return value;
                        }
                    }
                }
                throw new IWException("Unsupported job type " + jobType);
        }
    }

    /**
     * Type of the job's source; null when the stored type is not a SourceType name.
     */
    public static SourceType getSourceType(Job job) {
        // Each call reads the source from the DAO, using the job's entity id as the source id; an
        // unknown type name gives null rather than an exception.
        Source source = new SourceDAOImpl().getSource(job.getEntityId());
        String sourceType = source == null ? null : source.getSourceType();
        if (sourceType == null) {
            return null;
        }
        try {
            return SourceType.valueOf(sourceType.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String getSyncTypeString(Table table) {
        Table.Configuration configuration = table.getConfiguration();
        String syncType = configuration == null ? null : configuration.getSyncType();
        // Normalizes for comparison: a null configuration or empty value means "full-load";
        // otherwise trimmed, lower-cased and with underscores turned into hyphens, so
        // "INCREMENTAL_APPEND" becomes "incremental-append".
        return StringUtils.isEmpty(syncType) ? "full-load" : syncType.trim().toLowerCase().replace('_', '-');
    }

    /**
     * "full-load" (the default) or an "incremental..." sync type ("incremental-merge",
     * "incremental-append").
     */
    public static SyncType getSyncType(Table table) {
        String syncType = getSyncTypeString(table);
        if (syncType.startsWith("incremental")) {
            return SyncType.INCREMENTAL;
        }
        // startsWith accepts variants beginning with "full-load", while "truncate-reload" must
        // match exactly; anything else, e.g. "snapshot", throws.
        if (syncType.startsWith("full-load") || syncType.equals("truncate-reload")) {
            return SyncType.FULL_LOAD;
        }
        throw new IWException("Unsupported sync type " + syncType);
    }

    /**
     * "incremental-append" appends, other incremental sync types merge, full loads overwrite.
     */
    public static UpdateStrategy getUpdateStrategy(Table table) {
        // getSyncType throws for an unknown sync type before the append check is reached.
        if (getSyncType(table) == SyncType.FULL_LOAD) {
            return UpdateStrategy.OVERWRITE;
        }
        // Example: "Incremental_Append" normalizes to "incremental-append" and gives APPEND;
        // "incremental-merge" gives MERGE.
        return getSyncTypeString(table).endsWith("append") ? UpdateStrategy.APPEND : UpdateStrategy.MERGE;
    }

    /**
     * The table's storage format; when unset, delta on Databricks compute and parquet elsewhere.
     */
    public static StorageFormat getStorageFormat(Table table, ComputeType computeType) {
        Table.Configuration configuration = table.getConfiguration();
        String storageFormat = configuration == null ? null : configuration.getStorageFormat();
        if (StringUtils.isEmpty(storageFormat)) {
            boolean databricks = computeType == ComputeType.databricks || computeType == ComputeType.databricksInteractive;
            return databricks ? StorageFormat.DELTA : StorageFormat.PARQUET;
        }
        try {
            // Case-insensitive after trimming, so " delta " gives DELTA; a name that is no
            // constant throws.
            return StorageFormat.valueOf(storageFormat.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IWException("Unsupported storage format " + storageFormat);
        }
    }

    /**
     * Columns that order the rows of one key, latest first: the table setting "dedupe_columns"
     * (comma separated), else the watermark column, else the target timestamp audit column.
     */
    public static List<String> getDeDupColumns(Table table) {
        // Entity setting of type "table" keyed by the table id; its default "" sends the lookup on
        // to the table configuration.
        String configured = config().getString("dedupe_columns", "", ConfigType.ENTITY, "table", table.getId());
        if (StringUtils.isNotBlank(configured)) {
            // Example: " ts , ,seq" gives [ts, seq]; empty pieces are dropped and the result is a
            // mutable ArrayList.
            return Arrays.stream(configured.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        List<String> deDupColumns = new ArrayList<>();
        Table.Configuration configuration = table.getConfiguration();
        // The fallback yields exactly one column: the watermark column if set, else the audit
        // column.
        if (configuration != null && StringUtils.isNotEmpty(configuration.getWatermarkColumn())) {
            deDupColumns.add(configuration.getWatermarkColumn());
        } else {
            deDupColumns.add(DEFAULT_DEDUP_COLUMN);
        }
        return deDupColumns;
    }

    public static List<String> getNaturalKeys(Table.Configuration configuration) {
        // The null cases give a fresh empty list, so callers never receive null.
        if (configuration == null || configuration.getNaturalKey() == null) {
            return new ArrayList<>();
        }
        return configuration.getNaturalKey();
    }

    /**
     * SQL Server change data capture reads the capture tables that SQL Server fills from its log.
     */
    public static boolean isSQLServerLogBasedSource(Table.Configuration configuration) {
        // Boolean.TRUE.equals treats an unset flag as false.
        return configuration != null && Boolean.TRUE.equals(configuration.getUseCaptureTable());
    }

    /**
     * A table whose fetch mechanism is "log_based" reads the Oracle redo log.
     */
    public static boolean isOracleLogBased(Table.Configuration configuration) {
        // equalsIgnoreCase is false for a null fetch mechanism, so an unset mechanism is not log
        // based.
        return configuration != null && "log_based".equalsIgnoreCase(configuration.getFetchMechanism());
    }

    public static SourceSubType getSourceSubType(Source source) {
        // Null or unknown subtypes give null rather than an exception, unlike getStorageFormat.
        String sourceSubType = source.getSourceSubType();
        if (sourceSubType == null) {
            return null;
        }
        try {
            return SourceSubType.valueOf(sourceSubType.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- paths and Hadoop

    /**
     * Scheme and authority of the data lake (e.g. "gs://bucket"), from the data lake's
     * fs.defaultFS; "" for the local file system.
     */
    public static String getSchemePrefixForPath(RunTimeContext runTimeContext) {
        FSConfiguration fsConfiguration = runTimeContext.dataLake().fsConfiguration();
        Map<String, String> properties = fsConfiguration == null ? null : fsConfiguration.fsConfigurationProperties();
        String defaultFs = properties == null ? null : properties.get("fs.defaultFS");
        if (StringUtils.isEmpty(defaultFs) || defaultFs.startsWith("file:")) {
            return "";
        }
        return StringUtils.stripEnd(defaultFs, "/");
    }

    /**
     * Prefixes the scheme; a path that already has one, or an empty scheme, leaves it unchanged.
     */
    public static String addSchemeToPath(String scheme, String path) {
        if (StringUtils.isEmpty(scheme) || StringUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        return IWSaasPathUtil.getJoinedPath(scheme, path);
    }

    public static String getSchemeAppendedPath(RunTimeContext runTimeContext, String path) {
        // The data lake's scheme is read again on every call.
        return addSchemeToPath(getSchemePrefixForPath(runTimeContext), path);
    }

    /**
     * Base directory of the error table; its partitions are "jobId=<id>".
     */
    public static String getBadRecordsPath(String targetBasePath) {
        return IWSaasPathUtil.getJoinedPath(targetBasePath, "error");
    }

    /**
     * A copy of base with the data lake's storage keys added; base is not changed.
     */
    public static Configuration getHadoopConf(Configuration base, FSConfiguration fsConfiguration) {
        // Hadoop's copy constructor copies base's entries, so the keys set below land only in the
        // copy.
        Configuration conf = new Configuration(base);
        if (fsConfiguration != null && fsConfiguration.fsConfigurationProperties() != null) {
            // Data lake properties override base values for the same key.
            fsConfiguration.fsConfigurationProperties().forEach(conf::set);
        }
        return conf;
    }

    public static FileSystem getFileSystem(String path, Configuration configuration) throws IOException {
        // Hadoop chooses the file system from the path's scheme, falling back to the
        // configuration's fs.defaultFS when the path has none.
        return new org.apache.hadoop.fs.Path(path).getFileSystem(configuration);
    }

    /**
     * Runs the thread's work at JVM shutdown; hooks with a higher priority run first.
     */
    public static void registerForShutDown(Thread thread, int priority) {
        ShutdownHookManager.get().addShutdownHook(thread, priority);
    }

    /**
     * Makes every jar in or under the given files loadable by the class loader of the core
     * classes, so that the one-argument Class.forName finds their classes. Other files are
     * skipped and a jar is added once. On Java 17 the application class loader is extended
     * through its instrumentation hook, which needs the JVM flag
     * --add-opens java.base/jdk.internal.loader=ALL-UNNAMED; a URLClassLoader (spark-submit's
     * loader) is extended with addURL, which needs --add-opens java.base/java.net=ALL-UNNAMED.
     */
    public static void loadJars(File[] files) {
        // A null array does nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            List<Path> jars;
            // Files.walk includes its start, so a single jar file is picked up as well as a folder
            // of jars; sorting fixes the order in which jars are appended, and class loaders
            // search earlier entries first.
            try (Stream<Path> walk = Files.walk(file.toPath())) {
                jars = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".jar"))
                        .sorted().collect(Collectors.toList());
            } catch (IOException e) {
                // A missing file makes Files.walk throw, which also stops the loading of any files
                // after it.
                throw new IWException("Could not list " + file, e);
            }
            for (Path jar : jars) {
                // Normalized absolute paths let the LOADED_JARS check recognize the same jar
                // reached through different relative paths.
                addToClassPath(jar.toAbsolutePath().normalize());
            }
        }
    }

    /**
     * synchronized together with the set keeps two threads from adding the same jar at once.
     */
    private static synchronized void addToClassPath(Path jar) {
        String path = jar.toString();
        // The path is recorded before the reflective call and removed again in the catch block, so
        // a failed jar can be retried by a later call.
        if (!LOADED_JARS.add(path)) {
            return;
        }
        ClassLoader loader = CoreHelper.class.getClassLoader();
        try {
            // A URLClassLoader is tried first; any other loader is expected to declare
            // appendToClassPathForInstrumentation.
            if (loader instanceof URLClassLoader) {
                Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                addURL.setAccessible(true);
                addURL.invoke(loader, jar.toUri().toURL());
            } else {
                // getDeclaredMethod looks only at the loader's own class, so the method must be
                // declared on that exact class and not a superclass; otherwise
                // NoSuchMethodException ends in the IWException below.
                Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                append.setAccessible(true);
                append.invoke(loader, path);
            }
            LOG.info("Added to the class path: " + path);
        } catch (ReflectiveOperationException | RuntimeException | IOException e) {
            LOADED_JARS.remove(path);
            throw new IWException("Could not add " + path + " to the class path of " + loader
                    + " (the JVM needs --add-opens java.base/jdk.internal.loader=ALL-UNNAMED)", e);
        }
    }

    // ---------------------------------------------------------------- cloud credentials

    /**
     * Cloud type ("gs", "s3", "wasb") of a source on a cloud host; null for other hosts.
     */
    public static String getCloudType(Source source) {
        // A source without cloud settings has no cloud type.
        if (source.getCloudSettings() == null) {
            return null;
        }
        String hostType = source.getConnection() == null ? null : source.getConnection().getHostType();
        // A missing or empty host type counts as cloud; only a non-empty, different host type
        // gives null.
        if (StringUtils.isNotEmpty(hostType) && !"cloud".equalsIgnoreCase(hostType)) {
            return null;
        }
        return source.getCloudSettings().getCloudType();
    }

    public static boolean getSupportGovCloud(Boolean supportGovCloud) {
        // Null counts as false.
        return Boolean.TRUE.equals(supportGovCloud);
    }

    /**
     * "s3a" unless the source sets "s3_access_scheme" ("databricks_s3a", "s3n").
     */
    public static String getS3AccessScheme(Source source) {
        // Entity setting of type "source" keyed by the source id.
        return config().getString("s3_access_scheme", "s3a", ConfigType.ENTITY, "source", source.getId());
    }

    private static void setIfNotNull(Configuration conf, String key, String value) {
        // Skipping nulls keeps absent credentials out, since Hadoop's Configuration.set rejects a
        // null value.
        if (value != null) {
            conf.set(key, value);
        }
    }

    /**
     * Only the GCS keys, without Hadoop defaults, so that callers can copy every entry.
     */
    public static Configuration getGcsConfiguration(String accessType, String serviceAccountEmail,
                                                    String serviceAccountPrivateKeyId, String serviceAccountPrivateKey) {
        // false stops Hadoop's default resources from loading, so iterating the result yields only
        // the keys set here.
        Configuration conf = new Configuration(false);
        // Service-account keys are set for "service_account" and also for "none"; any other access
        // type sets only fs.gs.impl.
        if ("service_account".equals(accessType) || "none".equals(accessType)) {
            setIfNotNull(conf, "fs.gs.auth.service.account.email", serviceAccountEmail);
            setIfNotNull(conf, "fs.gs.auth.service.account.private.key.id", serviceAccountPrivateKeyId);
            setIfNotNull(conf, "fs.gs.auth.service.account.private.key", serviceAccountPrivateKey);
        }
        conf.set("fs.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem");
        return conf;
    }

    /**
     * Only the S3 keys for the access scheme ("s3a", "databricks_s3a", "s3n"); an empty access
     * type means "use_access_credentials".
     */
    public static Configuration getS3Configuration(String accessType, String accessKey, String accessScheme, String secretKey) {
        Configuration conf = new Configuration(false);
        if (StringUtils.isEmpty(accessType)) {
            accessType = "use_access_credentials";
        }
        // Access types compare case-insensitively; for "s3a" and "databricks_s3a" a type that is
        // neither credentials nor "none" throws.
        boolean credentials = accessType.equalsIgnoreCase("use_access_credentials");
        boolean anonymous = accessType.equalsIgnoreCase("none");
        // Example: ("use_access_credentials", key, "s3a", secret) yields fs.s3a.impl,
        // fs.s3a.access.key and fs.s3a.secret.key.
        if ("s3a".equalsIgnoreCase(accessScheme)) {
            conf.set("fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem");
            if (credentials) {
                setIfNotNull(conf, "fs.s3a.access.key", accessKey);
                setIfNotNull(conf, "fs.s3a.secret.key", secretKey);
            } else if (anonymous) {
                conf.set("fs.s3a.aws.credentials.provider", "org.apache.hadoop.fs.s3a.AnonymousAWSCredentialsProvider");
            } else {
                throw new IWException("unsupported access_type configured for s3: " + accessType);
            }
        } else if ("databricks_s3a".equalsIgnoreCase(accessScheme)) {
            // Under this scheme the credentials are written under the fs.s3n key names, while the
            // implementation key is fs.s3a.impl.
            conf.set("fs.s3a.impl", "com.databricks.s3a.S3AFileSystem");
            if (credentials) {
                setIfNotNull(conf, "fs.s3n.awsAccessKeyId", accessKey);
                setIfNotNull(conf, "fs.s3n.awsSecretAccessKey", secretKey);
            } else if (anonymous) {
                conf.set("fs.s3a.aws.credentials.provider", "com.databricks.s3a.AnonymousAWSCredentialsProvider");
            } else {
                throw new IWException("unsupported access_type configured for s3: " + accessType);
            }
        } else if ("s3n".equalsIgnoreCase(accessScheme)) {
            // No implementation key is set for s3n, and anonymous access is refused before any key
            // is written.
            if (!credentials) {
                throw new IWException("For s3n access scheme only access credential access type is supported ");
            }
            setIfNotNull(conf, "fs.s3n.awsAccessKeyId", accessKey);
            setIfNotNull(conf, "fs.s3n.awsSecretAccessKey", secretKey);
        } else {
            // The scheme compares case-insensitively; a null scheme also ends here.
            throw new IWException("Unsupported access scheme for s3 " + accessScheme);
        }
        return conf;
    }

    /**
     * Only the WASB key of the account ("account_key", the default) or the empty SAS key of the
     * container ("none").
     */
    public static Configuration getWasbConfiguration(String accessType, String containerName, String accountName,
                                                     String accountKey, boolean supportGovCloud) {
        Configuration conf = new Configuration(false);
        if (StringUtils.isEmpty(accessType)) {
            accessType = "account_key";
        }
        // The endpoint suffix is part of every key name, so gov cloud accounts get different keys.
        String wasbExtension = supportGovCloud ? "blob.core.usgovcloudapi.net" : "blob.core.windows.net";
        if (accessType.equalsIgnoreCase("none")) {
            // Example: container "c", account "a", no gov cloud gives key
            // "fs.azure.sas.c.a.blob.core.windows.net" with an empty value.
            conf.set("fs.azure.sas." + containerName + "." + accountName + "." + wasbExtension, "");
        } else if (accessType.equalsIgnoreCase("account_key")) {
            // Any access type other than "none" and "account_key" leaves the configuration empty.
            setIfNotNull(conf, "fs.azure.account.key." + accountName + "." + wasbExtension, accountKey);
        }
        return conf;
    }

    private static void putSparkHadoopConfigs(IWConfiguration iwConfiguration, Configuration conf) {
        // Configuration iterates over its entries; the builders create it without defaults, so
        // only their keys are copied, e.g. fs.s3a.access.key becomes
        // spark.hadoop.fs.s3a.access.key.
        for (Map.Entry<String, String> entry : conf) {
            iwConfiguration.put(SPARK_HADOOP_PREFIX + entry.getKey(), entry.getValue());
        }
    }

    public static void setS3Configuration(IWConfiguration iwConfiguration, String accessType, String accessId,
                                          String secretKey, String accessScheme) {
        // The parameter order here differs from getS3Configuration; the call maps accessId to the
        // access key and secretKey to the secret key.
        putSparkHadoopConfigs(iwConfiguration, getS3Configuration(accessType, accessId, accessScheme, secretKey));
    }

    public static void setGcsConfiguration(IWConfiguration iwConfiguration, String accessType, String serviceAccountEmail,
                                           String serviceAccountPrivateKeyId, String serviceAccountPrivateKey) {
        putSparkHadoopConfigs(iwConfiguration,
                getGcsConfiguration(accessType, serviceAccountEmail, serviceAccountPrivateKeyId, serviceAccountPrivateKey));
    }

    public static void setWasbConfiguration(IWConfiguration iwConfiguration, String accessType, String containerName,
                                            String accountName, boolean supportGovCloud, String accountKey) {
        // accountKey and supportGovCloud are passed in getWasbConfiguration's order, which differs
        // from this method's.
        putSparkHadoopConfigs(iwConfiguration,
                getWasbConfiguration(accessType, containerName, accountName, accountKey, supportGovCloud));
    }

    // ---------------------------------------------------------------- file listings

    private static Pattern compile(String regex) {
        // A null or empty regex means no filter; an invalid one throws PatternSyntaxException
        // here, before any listing starts.
        return StringUtils.isEmpty(regex) ? null : Pattern.compile(regex);
    }

    /**
     * Kept: names not starting with "." or "_", matching the include pattern and, when one is
     * given, not matching the exclude pattern.
     */
    private static boolean accept(String name, Pattern include, Pattern exclude) {
        // Hidden and underscore-prefixed names, such as Hadoop's _SUCCESS markers or .crc files,
        // are dropped before the patterns are checked.
        if (name.startsWith(".") || name.startsWith("_")) {
            return false;
        }
        // matches needs the whole name to match: include "data.*\\.csv" keeps "data_1.csv" but not
        // "old_data_1.csv".
        if (include != null && !include.matcher(name).matches()) {
            return false;
        }
        // Exclusion wins: a name matching both patterns is dropped.
        return exclude == null || !exclude.matcher(name).matches();
    }

    private static void addFileDetails(Map<String, SourceFileDetails> details, String path, long size, Long modifiedTimestamp) {
        SourceFileDetails fileDetails = new SourceFileDetails();
        fileDetails.setFilePath(path);
        fileDetails.setSize(size);
        fileDetails.setFileModifiedTimestamp(modifiedTimestamp);
        // Keyed by path, so a path added twice keeps its latest details at its first position.
        details.put(path, fileDetails);
    }

    /**
     * Files under path on a Hadoop file system (a file lists itself), with fully qualified paths
     * and modification times in milliseconds.
     */
    public static List<SourceFileDetails> getSourceFileDetailsFromCloud(FileSystem fileSystem, String path, boolean ingestSubDirectories,
                                                                        String includeFileNameRegex, String excludeFileNameRegex) throws IOException {
        Map<String, SourceFileDetails> details = new LinkedHashMap<>();
        // Hadoop's getFileStatus throws FileNotFoundException when the path does not exist.
        FileStatus status = fileSystem.getFileStatus(new org.apache.hadoop.fs.Path(path));
        // top=true lets the starting directory be listed even when subdirectories are not
        // ingested.
        listCloud(fileSystem, status, true, ingestSubDirectories, compile(includeFileNameRegex), compile(excludeFileNameRegex), details);
        return new ArrayList<>(details.values());
    }

    private static void listCloud(FileSystem fileSystem, FileStatus status, boolean top, boolean recursive,
                                  Pattern include, Pattern exclude, Map<String, SourceFileDetails> details) throws IOException {
        if (status.isDirectory()) {
            // Below the start, directories are entered only in recursive mode.
            if (!top && !recursive) {
                return;
            }
            FileStatus[] children = fileSystem.listStatus(status.getPath());
            // FileStatus compares by path, so children are visited in path order and the result is
            // deterministic.
            Arrays.sort(children);
            for (FileStatus child : children) {
                // Hidden or underscore-prefixed directories are never entered, even in recursive
                // mode; files with such names are filtered by accept.
                if (child.isDirectory() && (child.getPath().getName().startsWith(".") || child.getPath().getName().startsWith("_"))) {
                    continue;
                }
                listCloud(fileSystem, child, false, recursive, include, exclude, details);
            }
        } else if (accept(status.getPath().getName(), include, exclude)) {
            addFileDetails(details, status.getPath().toString(), status.getLen(), status.getModificationTime());
        }
    }

    /**
     * Files under path on an SFTP server (a file lists itself), with absolute remote paths and
     * modification times in seconds.
     */
    public static List<SourceFileDetails> getSourceFileDetailsFromSFTP(ChannelSftp channel, String path, boolean ingestSubDirectories,
                                                                       String includeFileNameRegex, String excludeFileNameRegex) throws SftpException {
        Map<String, SourceFileDetails> details = new LinkedHashMap<>();
        Pattern include = compile(includeFileNameRegex);
        Pattern exclude = compile(excludeFileNameRegex);
        // A missing path raises SftpException here.
        SftpATTRS attrs = channel.stat(path);
        if (attrs.isDir()) {
            // Trailing slashes are stripped so children join with a single "/"; "/" itself becomes
            // "", which listSftp lists as "/" and joins as "/name".
            listSftp(channel, StringUtils.stripEnd(path, "/"), ingestSubDirectories, include, exclude, details);
        } else if (accept(StringUtils.substringAfterLast("/" + path, "/"), include, exclude)) {
            // getMTime is an int of seconds, widened to Long, unlike the milliseconds of the
            // Hadoop listing.
            addFileDetails(details, path, attrs.getSize(), (long) attrs.getMTime());
        }
        return new ArrayList<>(details.values());
    }

    private static void listSftp(ChannelSftp channel, String dir, boolean recursive, Pattern include, Pattern exclude,
                                 Map<String, SourceFileDetails> details) throws SftpException {
        List<ChannelSftp.LsEntry> entries = new ArrayList<>();
        // JSch returns a raw Vector of LsEntry; copying it into a typed list allows sorting.
        for (Object entry : (Vector<?>) channel.ls(dir.isEmpty() ? "/" : dir)) {
            entries.add((ChannelSftp.LsEntry) entry);
        }
        // Sorted by file name for a stable order, independent of the server's listing order.
        entries.sort((a, b) -> a.getFilename().compareTo(b.getFilename()));
        for (ChannelSftp.LsEntry entry : entries) {
            String name = entry.getFilename();
            // Listings include "." and "..", which would otherwise recurse without end.
            if (name.equals(".") || name.equals("..")) {
                continue;
            }
            String childPath = dir + "/" + name;
            SftpATTRS attrs = entry.getAttrs();
            if (attrs.isDir()) {
                // Passing true is the same as passing recursive, since this branch runs only when
                // it is set.
                if (recursive && !name.startsWith(".") && !name.startsWith("_")) {
                    listSftp(channel, childPath, true, include, exclude, details);
                }
            } else if (accept(name, include, exclude)) {
                addFileDetails(details, childPath, attrs.getSize(), (long) attrs.getMTime());
            }
        }
    }

    /**
     * Files under path on DBFS; DBFS reports no modification time.
     */
    public static List<SourceFileDetails> getSourceFileDetailsFromDBFS(DbfsUtils dbfsUtils, String path, boolean ingestSubDirectories,
                                                                       String includeFileNameRegex, String excludeFileNameRegex) {
        Map<String, SourceFileDetails> details = new LinkedHashMap<>();
        listDbfs(dbfsUtils, path, ingestSubDirectories, compile(includeFileNameRegex), compile(excludeFileNameRegex), details);
        return new ArrayList<>(details.values());
    }

    private static void listDbfs(DbfsUtils dbfsUtils, String path, boolean recursive, Pattern include, Pattern exclude,
                                 Map<String, SourceFileDetails> details) {
        // A null listing or one without files ends this branch without error.
        DbfsListResponseDTO listing = dbfsUtils.getListOfFiles(path);
        if (listing == null || listing.Files == null) {
            return;
        }
        for (FileInfoDTO file : listing.Files) {
            // The name is the last path segment after dropping a trailing slash, e.g.
            // "/mnt/in/sub/" gives "sub".
            String name = StringUtils.substringAfterLast("/" + StringUtils.stripEnd(file.Path, "/"), "/");
            if (file.IsDir) {
                if (recursive && !name.startsWith(".") && !name.startsWith("_")) {
                    // Unlike the other listings, entries are not sorted and keep the order DBFS
                    // returns.
                    listDbfs(dbfsUtils, file.Path, true, include, exclude, details);
                }
            } else if (accept(name, include, exclude)) {
                // The size is taken as DBFS reports it.
                addFileDetails(details, file.Path, file.FileSize, null);
            }
        }
    }

    /**
     * The table's include pattern for file names; ".*" when unset.
     */
    public static String validateGetIncludeFileNameRegex(Table.Configuration configuration) {
        // The configuration must be non-null here, unlike most helpers in this class.
        String includeFileNameRegex = configuration.getIncludeFileNameRegex();
        if (StringUtils.isEmpty(includeFileNameRegex)) {
            return ".*";
        }
        try {
            // Compiled only to validate; the caller gets the original string back.
            Pattern.compile(includeFileNameRegex);
        } catch (PatternSyntaxException e) {
            throw new IWException("Invalid include file name pattern " + includeFileNameRegex, e);
        }
        return includeFileNameRegex;
    }

    public static boolean getInferSchema(Table.Configuration configuration) {
        // A null configuration or unset flag means no schema inference.
        return configuration != null && Boolean.TRUE.equals(configuration.getInferSchema());
    }

    // ---------------------------------------------------------------- JDBC

    /**
     * Connection parameters as properties, with stored encrypted values decrypted.
     */
    public static Properties getConnectionParametersAsProperties(List<Source.Connection.ConnectionParameter> connectionParameters) {
        Properties properties = new Properties();
        // A null list gives empty Properties; parameters with a null key or value are left out,
        // since Properties rejects nulls.
        if (connectionParameters != null) {
            for (Source.Connection.ConnectionParameter parameter : connectionParameters) {
                String value = getPlainValue(parameter);
                if (parameter.getKey() != null && value != null) {
                    properties.setProperty(parameter.getKey(), value);
                }
            }
        }
        return properties;
    }

    private static String getPlainValue(Source.Connection.ConnectionParameter parameter) {
        String value = parameter.getValue();
        // Only parameters flagged encrypted are decrypted; an unset flag means the value is plain
        // text.
        if (value != null && Boolean.TRUE.equals(parameter.getEncrypted())) {
            value = EncryptionUtil.decryptPassword(value);
        }
        return value;
    }

    /**
     * Items {"key","value","isEncrypted"} for AbstractJDBCOptions.getJDBCProperties: user, password
     * and the connection parameters. The password and the encrypted parameters travel encrypted
     * with the job id and table id.
     */
    public static JSONArray getConnectionProperties(String user, String password,
                                                    List<Source.Connection.ConnectionParameter> connectionParameters,
                                                    String jobId, String tableId, String jdbcDriver,
                                                    ProxyServerConfiguration proxyServerConfiguration) {
        JSONArray properties = new JSONArray();
        // Each entry is optional: a null user or password is left out.
        if (user != null) {
            properties.add(connectionProperty("user", user, false));
        }
        if (password != null) {
            properties.add(connectionProperty("password", IngestionEncryptionUtils.encrypt(password, jobId, tableId), true));
        }
        if (connectionParameters != null) {
            for (Source.Connection.ConnectionParameter parameter : connectionParameters) {
                // Encrypted parameters are first decrypted from their stored form and then
                // encrypted again with the job and table ids, so the output never carries the
                // stored ciphertext.
                String value = getPlainValue(parameter);
                if (parameter.getKey() == null || value == null) {
                    continue;
                }
                if (Boolean.TRUE.equals(parameter.getEncrypted())) {
                    properties.add(connectionProperty(parameter.getKey(), IngestionEncryptionUtils.encrypt(value, jobId, tableId), true));
                } else {
                    properties.add(connectionProperty(parameter.getKey(), value, false));
                }
            }
        }
        return properties;
    }

    private static JSONObject connectionProperty(String key, String value, boolean isEncrypted) {
        JSONObject property = new JSONObject();
        property.put("key", key);
        property.put("value", value);
        // isEncrypted is stored as a JSON boolean, not as text.
        property.put("isEncrypted", isEncrypted);
        return property;
    }

    /**
     * Oracle sessions take their time zone as an offset, not a region name.
     */
    public static void addOracleTimeZoneProp(Source source, Properties props) {
        props.setProperty("oracle.jdbc.timezoneAsRegion", "false");
    }

    public static String getStringFromSqlType(Integer sqlType) {
        // Null or an unknown code falls back to VARCHAR: Types.INTEGER gives "INTEGER", an
        // undefined code such as 12345 gives "VARCHAR".
        if (sqlType == null) {
            return JDBCType.VARCHAR.getName();
        }
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.VARCHAR.getName();
        }
    }

    // ---------------------------------------------------------------- masking and jars

    public static boolean shouldApplyDataMasking(Column column) {
        // The setting is looked up anew on each call; null and "" both mean no masking.
        return StringUtils.isNotEmpty(getDataMaskerClassName(column));
    }

    /**
     * The masker class set for the column name: the entity setting "data_masker_class" of entity
     * type "column" whose id is the column's target name. Null when none is set.
     */
    public static String getDataMaskerClassName(Column column) {
        // Without a column name there is no lookup and no masking.
        if (StringUtils.isEmpty(column.getColumnName())) {
            return null;
        }
        // The null default makes an unset setting return null.
        return config().getString("data_masker_class", null, ConfigType.ENTITY, "column", column.getColumnName());
    }

    /**
     * One UDF name per column: "iw_mask_" plus the column name with every character other than
     * a letter, digit or "_" replaced by "_".
     */
    public static String getDataMaskerUDFName(Column column) {
        // Example: "e-mail addr" gives "iw_mask_e_mail_addr". Unlike getDataMaskerClassName, this
        // needs a non-null column name.
        return "iw_mask_" + column.getColumnName().replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static DataType getSparkTypeFromJavaType(Class<?> javaType) {
        // Boxed and primitive classes map to the same Spark type.
        if (javaType == String.class) {
            return DataTypes.StringType;
        } else if (javaType == Integer.class || javaType == int.class) {
            return DataTypes.IntegerType;
        } else if (javaType == Long.class || javaType == long.class) {
            return DataTypes.LongType;
        } else if (javaType == Double.class || javaType == double.class) {
            return DataTypes.DoubleType;
        } else if (javaType == Float.class || javaType == float.class) {
            return DataTypes.FloatType;
        } else if (javaType == Short.class || javaType == short.class) {
            return DataTypes.ShortType;
        } else if (javaType == Byte.class || javaType == byte.class) {
            return DataTypes.ByteType;
        } else if (javaType == Boolean.class || javaType == boolean.class) {
            return DataTypes.BooleanType;
        } else if (javaType == BigDecimal.class) {
            // BigDecimal gets fixed precision 38 and scale 18: at most 20 digits before the point
            // and 18 after.
            return DataTypes.createDecimalType(38, 18);
        } else if (javaType == java.sql.Date.class) {
            return DataTypes.DateType;
        } else if (javaType == Timestamp.class) {
            return DataTypes.TimestampType;
        } else if (javaType == byte[].class) {
            return DataTypes.BinaryType;
        }
        // Any other class, such as java.util.Date or Object, throws.
        throw new IWException("No Spark type for masker return type " + javaType.getName());
    }

    /**
     * Sample values of a masked column run through its masker. Each value (a string, "null" for
     * SQL NULL, which is kept) is first converted to the Java type of the target SQL type.
     */
    public static JSONArray getMaskedDataArrayInString(JSONArray data, Integer targetSqlType, Column column) {
        // Returns the input itself when there is nothing to mask, a null array included.
        if (data == null || !shouldApplyDataMasking(column)) {
            return data;
        }
        Function<Object, Object> masker;
        try {
            // The one-argument Class.forName uses this class's loader, so the masker's jar must
            // already be on it, e.g. through loadJars; the masker needs a public no-argument
            // constructor and must implement Function.
            masker = (Function<Object, Object>) Class.forName(getDataMaskerClassName(column)).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IWException("Could not create data masker for column " + column.getColumnName(), e);
        }
        JSONArray masked = new JSONArray();
        for (Object value : data) {
            // String.valueOf turns a JSON null into "null", so real nulls and the text "null" both
            // pass unmasked.
            String text = String.valueOf(value);
            // Example: "42" with target Types.INTEGER becomes Integer 42 before masking, and the
            // masker's result is turned back into text. A value that does not parse for its type,
            // such as "abc" for INTEGER, throws an unchecked exception out of this method.
            masked.add("null".equals(text) ? text : String.valueOf(masker.apply(toJavaValue(text, targetSqlType))));
        }
        return masked;
    }

    private static Object toJavaValue(String text, Integer sqlType) {
        if (sqlType == null) {
            return text;
        }
        // TINYINT and SMALLINT also become Integer; REAL becomes Float while FLOAT and DOUBLE
        // become Double; DATE expects yyyy-[m]m-[d]d and TIMESTAMP yyyy-[m]m-[d]d hh:mm:ss[.f...];
        // any other type, such as VARCHAR, passes the text unchanged.
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.valueOf(text.trim());
            case Types.BIGINT:
                return Long.valueOf(text.trim());
            case Types.REAL:
                return Float.valueOf(text.trim());
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.valueOf(text.trim());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(text.trim());
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(text.trim());
            case Types.DATE:
                return java.sql.Date.valueOf(text.trim());
            case Types.TIMESTAMP:
                return Timestamp.valueOf(text.trim());
            default:
                return text;
        }
    }

    private static void addIfAbsent(List<String> list, String path) {
        // The linear check keeps the resource list free of duplicates while keeping its order.
        if (!list.contains(path)) {
            list.add(path);
        }
    }

    /**
     * Adds the jars under the folder named by the setting "transformation_jars_path" (none when
     * unset), so that maskers can be loaded on the cluster.
     */
    public static void addTransformationsJarsIfNeeded(Source source, List<String> localAndRemoteResourcePairList) {
        // STATIC setting; a path that is missing or not a directory adds nothing.
        String jarsPath = config().getString("transformation_jars_path", "", ConfigType.STATIC);
        if (StringUtils.isEmpty(jarsPath) || !new File(jarsPath).isDirectory()) {
            return;
        }
        // Files.walk recurses into subfolders; jars are added in sorted order as absolute local
        // paths.
        try (Stream<Path> walk = Files.walk(new File(jarsPath).toPath())) {
            walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .sorted()
                    .forEach(p -> addIfAbsent(localAndRemoteResourcePairList, p.toAbsolutePath().toString()));
        } catch (IOException e) {
            throw new IWException("Could not list transformation jars under " + jarsPath, e);
        }
    }

    /**
     * For a generic JDBC source, adds the driver files of its source type: the "fileDetails"
     * paths of the generic_jdbc_sourcetypes record whose "name" is the source's subtype.
     */
    public static void addGenericJDBCDriversIfNeeded(Source source, String connectorName, List<String> localAndRemoteResourcePairList) {
        // Only the connector named exactly "genericjdbc" gets drivers; the comparison is
        // case-sensitive.
        if (!"genericjdbc".equals(connectorName)) {
            return;
        }
        // Takes the first record in the metadata DB collection whose name equals the source's
        // subtype.
        Document sourceType = MetaDBServiceImpl.getInstance().getCollection("generic_jdbc_sourcetypes")
                .find(new Document("name", source.getSourceSubType())).first();
        if (sourceType == null) {
            LOG.warn("No generic JDBC source type named " + source.getSourceSubType());
            return;
        }
        // A missing fileDetails field gives an empty list; entries that are not documents or lack
        // filePath are skipped.
        List<?> fileDetails = sourceType.getList("fileDetails", Object.class, Collections.emptyList());
        for (Object fileDetail : fileDetails) {
            Object filePath = fileDetail instanceof Document ? ((Document) fileDetail).get("filePath") : null;
            if (filePath != null) {
                // Relative file paths resolve against the process's working directory.
                addIfAbsent(localAndRemoteResourcePairList, new File(filePath.toString()).getAbsolutePath());
            }
        }
    }

    // ---------------------------------------------------------------- misc

    /**
     * Custom data type mappings from a JSON object file; empty when the file cannot be read.
     */
    public static Map<String, String> getDataTypeMappings(String path) {
        Map<String, String> mappings = new LinkedHashMap<>();
        // The whole file is parsed before the loop, so any failure, whether a missing file, bad
        // JSON or a top-level array failing the cast, is logged and leaves the map empty.
        try (Reader reader = new FileReader(path)) {
            JSONObject json = (JSONObject) new JSONParser().parse(reader);
            for (Object key : json.keySet()) {
                // Non-string values are stored as their text.
                mappings.put(String.valueOf(key), String.valueOf(json.get(key)));
            }
        } catch (Exception e) {
            LOG.warn("Could not read data type mappings from " + path + ": " + e.getMessage());
        }
        return mappings;
    }

    /**
     * Fills each "{}" of the template in turn with the next id, shown as "name (id)" when the
     * table or source name can be looked up.
     */
    public static String formatLogMessage(String template, List<String> ids, Class<?> entity) {
        StringBuilder message = new StringBuilder();
        int from = 0;
        // Example: template "Table {} of {}" with ids [t1] for a table named orders gives "Table
        // orders (t1) of {}"; surplus ids are ignored once no "{}" remains.
        for (String id : ids) {
            int at = template.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            message.append(template, from, at).append(getDisplayName(id, entity));
            // Moves past the two placeholder characters.
            from = at + 2;
        }
        return message.append(template.substring(from)).toString();
    }

    private static String getDisplayName(String id, Class<?> entity) {
        try {
            String name = null;
            if (entity == Table.class) {
                Table table = new TableDAOImpl().getTable(id);
                name = table == null ? null : table.getTableName();
            } else if (entity == Source.class) {
                Source source = new SourceDAOImpl().getSource(id);
                name = source == null ? null : source.getName();
            }
            // Unknown entity classes, a missing record, an empty name or a lookup error all show
            // the bare id.
            return StringUtils.isEmpty(name) ? id : name + " (" + id + ")";
        } catch (Exception e) {
            return id;
        }
    }

    /**
     * Removes the metadata DB's records of the table's pending CDC tables, whose metastore tables
     * and data the purge has dropped, so that no later merge reads them. Failures are logged.
     */
    public static void clearMongoCatalogTable(String tableId) {
        try {
            // Records are deleted one by one; an error stops the loop and leaves the records not
            // yet deleted in place.
            PendingCDCDAOImpl pendingCDCDAO = new PendingCDCDAOImpl();
            for (PendingCDC pendingCDC : pendingCDCDAO.getPendingCDCs(tableId)) {
                pendingCDCDAO.deletePendingCDC(pendingCDC.getId());
            }
        } catch (Exception e) {
            // Logged, not rethrown, so the caller carries on.
            LOG.error("Error while clearing the pending CDC records of table " + tableId, e);
        }
    }
}
