/*
 * Turns a source's cloud and host settings into crawl options, and then into Hadoop or Spark
 * settings for reaching files. One set of overloads fills an AbstractFileOptions object from plain
 * values already held in a crawl-options JSON. The other builds that JSON from the Source itself:
 * stored secrets are decrypted and re-encrypted with a caller-supplied secret key and salt.
 * getConfiguration and setCloudSpecificSparkConf read the same JSON keys back and decrypt with the
 * same key and salt, so writers and readers must agree on every key name and on that pair.
 * setSparkConfiguration skips the JSON and applies the Source settings to an IWConfiguration
 * directly.
 */
package io.milerix.saas.ingestion.core.connectors.file.utils;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IngestionEncryptionUtils;
import io.milerix.saas.ingestion.core.connectors.file.datacrawler.AbstractFileOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.HostType;
import io.milerix.saas.ingestion.core.job.utils.CloudType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stateless holder of static helpers; the only field is the shared logger.
 */
public class FileHelper {
    /**
     * Used only to log a key-file read or parse failure just before it is rethrown as an
     * IWException.
     */
    final static Logger LOG = Logger.getLogger(FileHelper.class);

    /**
     * Copies cloud credentials from already-parsed crawl parameters into the options object,
     * picking the per-cloud helper by the source's cloud type, and records the cloud type and
     * access type.
     */
    public static void addCloudProperties(AbstractFileOptions abstractFileOptions, JSONObject crawlOptionsFromParams, Source source) {
        CloudType cloudType = null;
        String cloudTypeInString =  CoreHelper.getCloudType(source);
        if (StringUtils.isNotEmpty(cloudTypeInString)){
            // Enum.valueOf throws IllegalArgumentException when the upper-cased text names no
            // CloudType constant, so an unknown cloud type fails here rather than reaching the
            // switch's default branch.
            cloudType = Enum.valueOf(CloudType.class, cloudTypeInString.toUpperCase());
        }
        // cloudType stays null only when the source gave a null or empty cloud type string; such a
        // source gets no cloud settings and no access type.
        if (cloudType == null ) {
            return;
        }
        // Stored in lower case, for example "S3" becomes "s3", matching the lower-case names that
        // getConfiguration and setCloudSpecificSparkConf switch on.
        abstractFileOptions.setCloudType(cloudType.name().toLowerCase());
        String accessType = source.getCloudSettings().getAccessType();
        switch (cloudType) {
            case GS:
                addGCSProperties(abstractFileOptions, crawlOptionsFromParams, accessType);
                break;
            case S3:
                addS3Properties(abstractFileOptions, crawlOptionsFromParams, accessType);
                break;
            case WASB:
                addWASBProperties(abstractFileOptions, crawlOptionsFromParams, accessType);
                break;
            // Reached only by a CloudType constant other than GS, S3 and WASB.
            default:
                throw new IWException("Not valid Cloud Type");
        }
        // This is the source's raw access type: the per-cloud helpers replace an empty value only
        // in their own parameter, so a null or empty value is stored unchanged here.
        abstractFileOptions.setCloudAccessType(accessType);
    }

    /**
     * Builds the crawl-options JSON from the Source rather than from parameters. Secrets written
     * into it are encrypted with secretKey and salt, which the readers later need for decryption.
     */
    public static void addCloudProperties(JSONObject crawlOptions, Source source, String secretKey, String salt, RunTimeContext runTimeContext) {
        ComputeType computeType = runTimeContext.computeType();
        CloudType cloudType = null;
        String cloudTypeInString =  CoreHelper.getCloudType(source);
        if (StringUtils.isNotEmpty(cloudTypeInString)){
            cloudType = Enum.valueOf(CloudType.class, cloudTypeInString.toUpperCase());
        }
        if (cloudType == null ) {
            return;
        }
        // The key "cloudType" and, below, "cloudAccessType" are read back by getConfiguration and
        // setCloudSpecificSparkConf. A null access type stored here makes both of those readers
        // throw "Cloud Access Type Not Present".
        crawlOptions.put("cloudType", cloudType.name().toLowerCase());
        String accessType = source.getCloudSettings().getAccessType();
        switch (cloudType) {
            case GS:
                // For GCS, the credentials come from a JSON key file on disk rather than from
                // fields of the cloud settings.
                String gcsJsonKeyPath = source.getCloudSettings().getGcsJsonKeyPath();
                addGCSProperties(crawlOptions, accessType,gcsJsonKeyPath,computeType, secretKey, salt);
                break;
            case S3:
                addS3Properties(crawlOptions, accessType, source,computeType, secretKey, salt);
                break;
            case WASB:
                addWASBProperties(crawlOptions, accessType, source,computeType,secretKey,salt);
                break;
            default:
                throw new IWException("Not valid Cloud Type");
        }
        crawlOptions.put("cloudAccessType",accessType);
    }

    /**
     * An empty access type counts as "service_account". "system" is matched ignoring case and
     * copies no credentials. Only the exact lower-case values "service_account" and "none" are
     * accepted otherwise, and both copy the three service-account values. Any other value throws.
     */
    private static void addGCSProperties(AbstractFileOptions abstractFileOptions, JSONObject crawlOptionsFromParams, String accessType) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "service_account";
        }
        if (!accessType.equalsIgnoreCase("system")) {
            if (!"service_account".equals(accessType) && !"none".equals(accessType)) {
                throw new IWException("Unsupported access type configured for source " + accessType);
            }
            abstractFileOptions.setServiceAccountEmail((String) crawlOptionsFromParams.get("serviceAccountEmail"));
            abstractFileOptions.setServiceAccountPrivateKeyId((String) crawlOptionsFromParams.get("serviceAccountPrivateKeyId"));
            abstractFileOptions.setServiceAccountPrivateKey((String) crawlOptionsFromParams.get("serviceAccountPrivateKey"));
        }
    }

    /**
     * Same access-type rules as the options overload. For "service_account" and "none", the key
     * file at gcsJsonKeyPath is read and parsed, and its client_email, private_key_id and
     * private_key fields are stored.
     */
    public static void addGCSProperties(JSONObject crawlOptions, String accessType, String gcsJsonKeyPath, ComputeType computeType, String secretKey, String salt) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "service_account";
        }
        if (!accessType.equalsIgnoreCase("system")) {
            if (!"service_account".equals(accessType) && !"none".equals(accessType)) {
                throw new IWException("Unsupported access type configured for source " + accessType);
            }
            try {
                JSONParser jsonParser = new JSONParser();
                // Reads the whole key file into memory. The string is built with the platform
                // default charset. A missing file or invalid JSON ends in the catch below.
                JSONObject jsonObject = (JSONObject) jsonParser.parse(new String(Files.readAllBytes(Paths.get(gcsJsonKeyPath))));
                String serviceAccountPrivateKeyId = (String) jsonObject.get("private_key_id");
                String serviceAccountPrivateKey = (String) jsonObject.get("private_key");
                String serviceAccountEmail = (String) jsonObject.get("client_email");
                // Only the private key is encrypted. The email and key id are stored as plain
                // text, and getConfiguration decrypts only the key.
                String encryptedServiceAccountPrivateKey = IngestionEncryptionUtils.encrypt(serviceAccountPrivateKey, secretKey, salt);
                crawlOptions.put("serviceAccountEmail", serviceAccountEmail);
                crawlOptions.put("serviceAccountPrivateKeyId", serviceAccountPrivateKeyId);
                crawlOptions.put("serviceAccountPrivateKey", encryptedServiceAccountPrivateKey);
            } catch (ParseException | IOException e) {
                LOG.error(e);
                throw new IWException(e);
            }
        }
    }

    /**
     * Sets the lower-cased host type on the options, for example "Cloud" becomes "cloud". Nothing
     * is set when the source has none. An unknown name throws from Enum.valueOf.
     */
    public static void addHostProperties(AbstractFileOptions abstractFileOptions, Source source) {
        HostType hostType = null;
        String hostTypeInString = source.getConnection().getHostType();
        if (StringUtils.isNotEmpty(hostTypeInString)){
            hostType = Enum.valueOf(HostType.class, hostTypeInString.toUpperCase());
        }
        if (hostType != null) {
            abstractFileOptions.setHostType(hostType.name().toLowerCase());
        }
    }

    /**
     * JSON counterpart of the method above. getConfiguration and setCloudSpecificSparkConf switch
     * on the "hostType" key it writes, and neither handles a missing one.
     */
    public static void addHostProperties(JSONObject crawlOptions, Source source) {
        HostType hostType = null;
        String hostTypeInString = source.getConnection().getHostType();
        if (StringUtils.isNotEmpty(hostTypeInString)){
            hostType = Enum.valueOf(HostType.class, hostTypeInString.toUpperCase());
        }
        if (hostType != null) {
            crawlOptions.put("hostType",hostType.name().toLowerCase());
        }

    }
    /**
     * Account name, container and the gov-cloud flag are copied for every access type. The account
     * key is copied only for "account_key", the default when the access type is empty. Both values
     * are matched ignoring case here, unlike the GCS helpers.
     */
    private static void addWASBProperties(AbstractFileOptions abstractFileOptions, JSONObject crawlOptionsFromParams, String accessType) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "account_key";
        }
        abstractFileOptions.setWasbAccountName((String) crawlOptionsFromParams.get("wasbAccountName"));
        abstractFileOptions.setWasbContainerName((String) crawlOptionsFromParams.get("wasbContainerName"));
        // The cast keeps a missing flag as null; no default is applied on this path.
        abstractFileOptions.setSupportGovCloud((Boolean) crawlOptionsFromParams.get("supportGovCloud"));
        if (!accessType.equalsIgnoreCase("none")) {
            if (!accessType.equalsIgnoreCase("account_key")) {
                throw new IWException("Unsupported access type configured for source " + accessType);
            }
            abstractFileOptions.setWasbAccountKey((String) crawlOptionsFromParams.get("wasbAccountKey"));
        }
    }

    /**
     * Copies account name and container as stored. The gov-cloud flag is passed through
     * CoreHelper.getSupportGovCloud before storing. The account key is handled only when the
     * access type is "account_key".
     */
    private static void addWASBProperties(JSONObject crawlOptions, String accessType, Source source,ComputeType computeType,String secretKey,String salt) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "account_key";
        }
        String containerName = source.getCloudSettings().getContainer();
        String accountName = source.getCloudSettings().getAccountName();
        Boolean supportGovCloud = source.getCloudSettings().getSupportGovCloud();;
        crawlOptions.put("wasbAccountName", accountName);
        crawlOptions.put("wasbContainerName", containerName);
        crawlOptions.put("supportGovCloud", CoreHelper.getSupportGovCloud(supportGovCloud));
        if (!accessType.equalsIgnoreCase("none")) {
            if (!accessType.equalsIgnoreCase("account_key")) {
                throw new IWException("Unsupported access type configured for source " + accessType);
            }
            String accountKey = source.getCloudSettings().getAccountKey();
            // The stored key is first decrypted with the platform password utility, then encrypted
            // again with this job's secretKey and salt, so the JSON never holds the stored form.
            String decryptedAccountKey = EncryptionUtil.decryptPassword(accountKey);
            String encryptedAccountKey = IngestionEncryptionUtils.encrypt(decryptedAccountKey, secretKey, salt);
            crawlOptions.put("wasbAccountKey", encryptedAccountKey);
        }
    }

    /**
     * Credentials are copied only for "use_access_credentials", the default when the access type
     * is empty. "none" copies nothing. Other values throw. The access scheme is copied in every
     * accepted case.
     */
    private static void addS3Properties(AbstractFileOptions abstractFileOptions, JSONObject crawlOptionsFromParams, String accessType) {
        if (StringUtils.isEmpty(accessType)) {
            accessType = "use_access_credentials";
        }

        if (accessType.equalsIgnoreCase("use_access_credentials")) {
            abstractFileOptions.setS3AccessKey((String) crawlOptionsFromParams.get("s3_access_key"));
            abstractFileOptions.setS3SecretKey((String) crawlOptionsFromParams.get("s3_secret_key"));
        } else if (!accessType.equalsIgnoreCase("none")) {
            throw new IWException("Unsupported access type for source "+accessType);
        }
        abstractFileOptions.setS3AccessScheme((String) crawlOptionsFromParams.get("s3_access_scheme"));
    }

    private static void addS3Properties(JSONObject crawlOptions, String accessType, Source source,ComputeType computeType,String secretKey,String salt) {
        // The scheme is written before the access-type check, so it is present even when an
        // unsupported access type then throws.
        crawlOptions.put("s3_access_scheme", CoreHelper.getS3AccessScheme(source));
        if (StringUtils.isEmpty(accessType)) {
            accessType = "use_access_credentials";
        }

        if (accessType.equalsIgnoreCase("use_access_credentials")) {
            String s3AccessKey = source.getCloudSettings().getAccessId();
            String s3SecretKey = source.getCloudSettings().getSecretKey();
            // Same decrypt-then-re-encrypt step as the WASB account key; the access id is stored
            // as plain text.
            String decryptedS3SecretKey = EncryptionUtil.decryptPassword(s3SecretKey);
            String encryptedS3SecretKey = IngestionEncryptionUtils.encrypt(decryptedS3SecretKey, secretKey, salt);
            crawlOptions.put("s3_access_key",s3AccessKey);
            crawlOptions.put("s3_secret_key",encryptedS3SecretKey);
        } else if (!accessType.equalsIgnoreCase("none")) {
            throw new IWException("Unsupported access type for source "+accessType);
        }
    }

    /**
     * Applies cloud credentials straight from the Source to the configuration without building
     * crawl options. Secrets are passed decrypted.
     */
    public static void setSparkConfiguration(IWConfiguration conf, Source source) {
        Source.Connection connection = source.getConnection();
        String hostTypeInString = connection.getHostType();
        // A missing host type applies nothing. An empty string still reaches Enum.valueOf below
        // and throws.
        if (hostTypeInString == null) {
            return;
        }
        HostType hostType =  Enum.valueOf(HostType.class, hostTypeInString.toUpperCase());
        // Only CLOUD hosts need credentials. Host types not listed here fall out of the switch
        // with nothing set.
        switch (hostType){
            case REMOTE:
            case LOCAL_FS:
            case DBFS:
                return;
            case CLOUD:
                Source.CloudSettings cloudSettings = source.getCloudSettings();
                String cloudTypeInString = cloudSettings.getCloudType();
                // Unlike addCloudProperties, a missing cloud type is an error here. Cloud types
                // not listed in the inner switch set nothing.
                if (cloudTypeInString == null) {
                    throw new IWException("CloudType Not Present");
                } else {
                    CloudType cloudType = Enum.valueOf(CloudType.class, cloudTypeInString.toUpperCase());
                    switch (cloudType) {
                        case S3:
                            String s3AccessScheme = CoreHelper.getS3AccessScheme(source);
                            // The access type is passed as stored, without the default that the
                            // JSON path applies.
                            CoreHelper.setS3Configuration(conf, cloudSettings.getAccessType(), cloudSettings.getAccessId(), EncryptionUtil.decryptPassword(cloudSettings.getSecretKey()), s3AccessScheme);
                            return;
                        case GS:
                            try {
                                String accessType = cloudSettings.getAccessType();
                                if (StringUtils.isEmpty(accessType)){
                                    accessType = "service_account";
                                }
                                String gcsJsonKeyPath = source.getCloudSettings().getGcsJsonKeyPath();
                                JSONParser jsonParser = new JSONParser();
                                JSONObject jsonObject = new JSONObject();
                                // For "system" the JSON object stays empty, so the email, key id
                                // and private key passed on below are all null.
                                if (!accessType.equalsIgnoreCase("system")) {
                                    jsonObject = (JSONObject) jsonParser.parse(new String(Files.readAllBytes(Paths.get(gcsJsonKeyPath))));
                                }
                                String serviceAccountPrivateKeyId = (String) jsonObject.get("private_key_id");
                                String serviceAccountPrivateKey = (String) jsonObject.get("private_key");
                                String serviceAccountEmail = (String) jsonObject.get("client_email");
                                CoreHelper.setGcsConfiguration(conf, accessType, serviceAccountEmail, serviceAccountPrivateKeyId, serviceAccountPrivateKey);
                            } catch (IOException | ParseException e) {
                                LOG.error(e);
                                throw new IWException(e);
                            }
                            return;
                        case WASB:
                            // The gov-cloud flag goes through CoreHelper.getSupportGovCloud before
                            // use, as in the JSON path.
                            CoreHelper.setWasbConfiguration(conf, cloudSettings.getAccessType(), cloudSettings.getContainer(), cloudSettings.getAccountName(), CoreHelper.getSupportGovCloud(cloudSettings.getSupportGovCloud()), EncryptionUtil.decryptPassword(cloudSettings.getAccountKey()));
                            return;
                    }
                }
        }
    }

    /**
     * Runs the JSON addCloudProperties and then addHostProperties, so crawlOptions ends up with
     * every key that getConfiguration and setCloudSpecificSparkConf read.
     */
    public static void addFileSpecificCrawlOptions(Job job, Source source, JSONObject crawlOptions) {
        BatchApplicationContext applicationContext = BatchApplicationContext.applicationContext();
        RunTimeContext runTimeContext = applicationContext.runtimeContextFromEntity(source.getId(), EntityType.source);
        // the job id and source id serve as secret key and salt for encrypting credentials
        addCloudProperties(crawlOptions, source, job.getId(), source.getId(),runTimeContext);
        addHostProperties(crawlOptions, source);
        // The runtime context is opened per call from the source id and closed here after both
        // helpers have run.
        runTimeContext.close();
    }

    /**
     * Builds the Hadoop configuration for reading the source's files from crawl options written by
     * addFileSpecificCrawlOptions, decrypting secrets with the same secretKey and salt.
     */
    public static Configuration getConfiguration(RunTimeContext runTimeContext, JSONObject crawlOptions, String secretKey, String salt) {
        Configuration configuration = new Configuration();
        Configuration sparkConfiguration =  new Configuration();
        // Empty options mean no source settings were recorded, so an empty configuration is
        // returned before the compute type is checked.
        if(crawlOptions.isEmpty()){
            return configuration;
        }
        ComputeType computeType = runTimeContext.computeType();
        // On Databricks compute the result is the live Hadoop configuration of the Spark context,
        // so the cloud entries copied below also change that shared session. On other compute a
        // fresh configuration is returned.
        if(computeType.equals(ComputeType.databricks)|| computeType.equals(ComputeType.databricksInteractive)){
            sparkConfiguration = runTimeContext.engine().iwSparkSessionInstance().sparkSession().sparkContext().hadoopConfiguration();
        }
        // A missing "hostType" key makes the toLowerCase call below throw NullPointerException.
        String hostType = (String) crawlOptions.get("hostType");
        String cloudType;
        String cloudAccessType;
        switch (hostType.toLowerCase()) {
            case "cloud" :
                cloudType = (String) crawlOptions.get("cloudType");
                cloudAccessType = (String) crawlOptions.get("cloudAccessType");
                if(cloudType == null) {
                    throw new IWException("CloudType Not Present");
                }
                else if(cloudAccessType == null){
                    throw new IWException("Cloud Access Type Not Present");
                } else {
                    switch(cloudType.toLowerCase()) {
                        case "gs":
                            String serviceAccountEmail = (String) crawlOptions.get("serviceAccountEmail");
                            String serviceAccountPrivateKeyId = (String) crawlOptions.get("serviceAccountPrivateKeyId");;
                            String encryptedServiceAccountPrivateKey = (String) crawlOptions.get("serviceAccountPrivateKey");;
                            // Only the private key is decrypted, because only the private key was
                            // encrypted when the options were built.
                            configuration = CoreHelper.getGcsConfiguration(cloudAccessType, serviceAccountEmail, serviceAccountPrivateKeyId, IngestionEncryptionUtils.decrypt(encryptedServiceAccountPrivateKey,secretKey,salt));
                            break;
                        case "s3":
                            String s3AccessKey = (String) crawlOptions.get("s3_access_key");;
                            String encryptedS3SecretKey = (String) crawlOptions.get("s3_secret_key");
                            String s3AccessScheme = (String) crawlOptions.get("s3_access_scheme");
                            configuration = CoreHelper.getS3Configuration(cloudAccessType, s3AccessKey, s3AccessScheme,  IngestionEncryptionUtils.decrypt(encryptedS3SecretKey,secretKey,salt));
                            break;
                        case "wasb":
                            String wasbAccountName = (String) crawlOptions.get("wasbAccountName");
                            String wasbContainerName = (String) crawlOptions.get("wasbContainerName");;
                            String encryptedAccountKey = (String) crawlOptions.get("wasbAccountKey");;
                            boolean supportGovCloud = CoreHelper.getSupportGovCloud((Boolean) crawlOptions.get("supportGovCloud"));
                            configuration = CoreHelper.getWasbConfiguration(cloudAccessType, wasbContainerName, wasbAccountName, IngestionEncryptionUtils.decrypt(encryptedAccountKey,secretKey,salt), supportGovCloud);
                            break;
                        default:
                            throw new IWException("Cloud type is not correct " + cloudType);
                    }
                }
                break;
            case "local_fs":
            case "remote" :
            case "dbfs":
                break;
            default:
                throw new IWException("Host type is not correct " + hostType);
        }
        // Copies every entry of the cloud-specific configuration into the result. For non-cloud
        // hosts that configuration is empty, so the result holds only what the base configuration
        // already had.
        for (Map.Entry<String, String> entry : configuration) {
            sparkConfiguration.set(entry.getKey(), entry.getValue());
        }

        return sparkConfiguration;
    }

    /**
     * Mirrors getConfiguration, but applies the decrypted credentials directly to the given Spark
     * session through CrawlUtil instead of returning a configuration.
     */
    public static void setCloudSpecificSparkConf(SparkSession spark, JSONObject crawlOptions, String secretKey, String salt) {
        String hostType = (String) crawlOptions.get("hostType");
        String cloudType;
        String cloudAccessType;
        switch (hostType.toLowerCase()) {
            case "cloud" :
                cloudType = (String) crawlOptions.get("cloudType");
                cloudAccessType = (String) crawlOptions.get("cloudAccessType");
                if(cloudType == null) {
                    throw new IWException("CloudType Not Present");
                }
                else if(cloudAccessType == null){
                    throw new IWException("Cloud Access Type Not Present");
                } else {
                    switch(cloudType.toLowerCase()) {
                        case "gs":
                            String serviceAccountEmail = (String) crawlOptions.get("serviceAccountEmail");
                            String serviceAccountPrivateKeyId = (String) crawlOptions.get("serviceAccountPrivateKeyId");;
                            String encryptedServiceAccountPrivateKey = (String) crawlOptions.get("serviceAccountPrivateKey");
                            CrawlUtil.setGCSSparkConfiguration(spark, cloudAccessType, serviceAccountEmail, serviceAccountPrivateKeyId, IngestionEncryptionUtils.decrypt(encryptedServiceAccountPrivateKey,secretKey,salt));
                            break;
                        case "s3":
                            String s3AccessKey = (String) crawlOptions.get("s3_access_key");;
                            String encryptedS3SecretKey = (String) crawlOptions.get("s3_secret_key");
                            String s3AccessScheme = (String) crawlOptions.get("s3_access_scheme");
                            CrawlUtil.setS3SparkConfiguration(spark, cloudAccessType, s3AccessKey, s3AccessScheme, IngestionEncryptionUtils.decrypt(encryptedS3SecretKey,secretKey,salt));
                            break;
                        case "wasb":
                            String wasbAccountName = (String) crawlOptions.get("wasbAccountName");;
                            String wasbContainerName = (String) crawlOptions.get("wasbContainerName");;
                            String encryptedAccountKey = (String) crawlOptions.get("wasbAccountKey");;
                            // A missing flag in the JSON reaches CoreHelper.getSupportGovCloud as
                            // null.
                            boolean supportGovCloud = CoreHelper.getSupportGovCloud((Boolean) crawlOptions.get("supportGovCloud"));
                            CrawlUtil.setWASBSparkConfiguration(spark, cloudAccessType, wasbContainerName, wasbAccountName, IngestionEncryptionUtils.decrypt(encryptedAccountKey,secretKey,salt), supportGovCloud);
                            break;
                        default:
                            throw new IWException("Cloud type is not correct " + cloudType);
                    }
                }
                break;
            case "local_fs" :
            case "remote" :
            case "dbfs":
                // Non-cloud hosts need no credentials, so the session is left unchanged.
                return;
            default:
                throw new IWException("Host type is not correct " + hostType);
        }
    }
}
