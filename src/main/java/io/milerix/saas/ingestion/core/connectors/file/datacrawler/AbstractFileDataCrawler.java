/*
 * Sets up and finishes a Spark crawl of file sources for one target table, building on the shared
 * data-crawler lifecycle. Before the read, preJob clears the bad-records location and
 * setSparkConfiguration applies split size and cloud credentials. During the read,
 * getFileDetailsMap (copying SFTP files to a temp area first when needed) feeds registerCustomUDF,
 * whose function fills the modified-timestamp column that addModifiedTimestampColumn derives from
 * the column added by addFileNameColumn. Afterwards postJob rebuilds the error table over the bad
 * records and updates the file audit, and postJobActions archives ingested files by copying or
 * moving them under an archive path.
 */
package io.milerix.saas.ingestion.core.connectors.file.datacrawler;

import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.sftpclient.SFTPClient;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.IngestionEncryptionUtils;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.FilesIngestionAuditDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.FilesIngestionAudit;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;

public abstract class AbstractFileDataCrawler extends AbstractDataCrawler {
    /**
     * Holds the table's crawl options cast to the file-specific type; a crawl configured with any
     * other options type fails with a ClassCastException in the constructor.
     */
    protected AbstractFileOptions fileOptions;
    
    public static final Logger LOG = Logger.getLogger(AbstractFileDataCrawler.class);
    
    public AbstractFileDataCrawler(JobArguments jobArguments) {
        super(jobArguments);
        fileOptions = (AbstractFileOptions) tableOptions.getCrawlOptions();
        LOG.info("Common File Options ");
        LOG.info(fileOptions.toString());
    }
    
    @Override
    public boolean preJob() {
        try {
            // Bad records are wiped only for non-CDC jobs, so the error table built in postJob
            // then holds just this run's rejects; CDC runs keep earlier jobs' partitions. Failures
            // here are logged and preJob still returns true.
            if (!fileOptions.isCDCJob()) {
                String badRecordsBasePath = fileOptions.getBadRecordsPath();
                
                IWFS fs = runTimeContext.dataLake().fs();
                fs.delete(badRecordsBasePath);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
        return true;
    }
    
    public void setSparkConfiguration() {
        // Split size goes first; the cloud step can throw, and that exception leaves the split
        // setting already applied.
        setFileSplitSize();
        
        //set cloud specific Spark configuration for authentication
        String hostType = CrawlUtil
                .checkNotNull(fileOptions.getHostType(), "HostType Not Present");
        setCloudSpecificSparkConf(hostType);
    }
    
    private void setFileSplitSize() {
        // Multiline files keep whatever maxPartitionBytes Spark already has; otherwise the
        // per-table "file_split_size" setting is used.
        if (!fileOptions.isMultiline()) {
            spark.conf().set("spark.sql.files.maxPartitionBytes", ConfigServiceFactory.getConfigService().getString("file_split_size", "134217728", ConfigType.ENTITY, "table", tableId)); //128MB default
        }
    }
    
    private void setCloudSpecificSparkConf(String hostType) {
        // Host type is matched case-insensitively; "remote", "local_fs" and "dbfs" need no extra
        // Spark settings, and any other value than these and "cloud" is rejected.
        switch (hostType.toLowerCase()) {
            case "remote":
                break;
            case "cloud":
            
                String cloudType = fileOptions.getCloudType();
                // A cloud host must name both a cloud type and an access type before any
                // credential is read.
                if (cloudType == null) {
                    throw new IWException("CloudType Not Present");
                }
                if (fileOptions.getCloudAccessType() == null) {
                    throw new IWException("Cloud Access Type Not Present");
                }
                switch (cloudType.toLowerCase()) {
                    case "wasb":
                        // Each secret is decrypted with the job and table ids just before being
                        // handed to the matching CrawlUtil setter; the same pattern holds for s3
                        // and gs below.
                        CrawlUtil.setWASBSparkConfiguration(spark, fileOptions.getCloudAccessType(),
                                fileOptions.getWasbContainerName(), fileOptions.getWasbAccountName(),
                                IngestionEncryptionUtils.decrypt(fileOptions.getWasbAccountKey(), jobId, tableId),
                                CoreHelper.getSupportGovCloud(fileOptions.getSupportGovCloud()));
                        break;
                    case "s3":
                        CrawlUtil.setS3SparkConfiguration(spark, fileOptions.getCloudAccessType(),
                                fileOptions.getS3AccessKey(), fileOptions.getS3AccessScheme(),
                                IngestionEncryptionUtils.decrypt(fileOptions.getS3SecretKey(), jobId, tableId));
                        break;
                    case "gs":
                        CrawlUtil.setGCSSparkConfiguration(spark, fileOptions.getCloudAccessType(),
                                fileOptions.getServiceAccountEmail(), fileOptions.getServiceAccountPrivateKeyId(),
                                IngestionEncryptionUtils.decrypt(fileOptions.getServiceAccountPrivateKey(), jobId, tableId));
                        break;
                    default:
                        throw new IWException("Cloud type is not correct " + cloudType);
                }
                break;
            case "local_fs":
            case "dbfs":
                break;
            default:
                throw new IWException("Host type is not correct " + hostType);
        }
    }
    
    protected void registerCustomUDF(Map<String, String> fileDetails) {
        try {
            spark.udf().register("getFileModifiedTimeStamp",
                (UDF1<String, Timestamp> & Serializable) columnValue->{
                Path p = new Path(columnValue);
                if (fileDetails.containsKey(p.toUri().getPath())) {
                    String timeStampString = fileDetails.get(p.toUri().getPath());
                    // Paths absent from the map and blank values both yield a null timestamp
                    // rather than an error.
                    if (StringUtils.isEmpty(timeStampString))
                        return null;   // string is null or empty
                    LocalDateTime dateTime = LocalDateTime.ofEpochSecond(Long.parseLong(timeStampString), 0, ZoneOffset.UTC);
                    return Timestamp.from(dateTime.toInstant(ZoneOffset.UTC));
                }
                return null;
            }, DataTypes.TimestampType);
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }
    
    /*
     * For SFTP source, copy files from SFTP server to temp directory and update file paths
     * and modified timestamps for further ingestion.
     * */
    protected Map<String, String> getFileDetailsMap(IWFS fs) {
        Map<String, String> fileDetails;
        if (fileOptions.isSFTPSource()) {
            fileDetails = copyFilesFromSFTPServer(fs);
        } else {
            // Keys are reduced to their URI path so they match what the timestamp function looks
            // up; two source keys that reduce to the same path make Collectors.toMap throw
            // IllegalStateException.
            fileDetails = fileOptions.getSourceFileDetails().entrySet()
                    .stream()
                    .collect(Collectors.toMap(x -> new Path(x.getKey()).toUri()
                            .getPath(), Map.Entry::getValue));
        
        }
        return fileDetails;
    }
    
    private Map<String, String> copyFilesFromSFTPServer(IWFS fs) {
        AbstractFileOptions.SFTPConnectionDetails cd = fileOptions.getSftpConnectionDetails();
        // The SFTP password is stored encrypted and is decrypted with the job and table ids only
        // for this connection.
        SFTPClient sftp = new SFTPClient(cd.getIdentity(), cd.getUserName(), IngestionEncryptionUtils.decrypt(cd.getPassword(), jobId, tableId),
                cd.getHost(), cd.getPort());
        
        Map<String, String> files = sftp
                .copyFilesMethod(fileOptions.getSourceFilePaths(), fileOptions.getTempPath(), fs);
        // An empty copy result aborts the crawl, since there would be nothing left to ingest.
        if (!files.isEmpty()) {
            Map<String, String> fileDetails = updateFileDetails(
                    fileOptions.getSourceFileDetails(), files);
            // Source paths are replaced by the temp copies, so later reads use the copied files
            // instead of the SFTP locations; files that failed to copy drop out of the crawl.
            fileOptions.setSourceFilePaths(files.values()
                    .toArray(new String[files.size()]));
            
            return fileDetails;
        } else {
            throw new IWException("No files copied from sftp server");
        }
        
    }
    
    /**
     * Re-keys each file's timestamp from its original path to its temp-copy path, both reduced to
     * URI paths; copied files with no recorded timestamp are left out and get a null modified
     * timestamp.
     */
    private Map<String, String> updateFileDetails(Map<String, String> sourceFileDetails,
                                                  Map<String, String> files) {
        Map<String, String> targetFileMap = new HashMap<>();
        
        for (Map.Entry<String, String> entry : files.entrySet()) {
            // entry here will have original source path "sftp://xyz.txt" and copied source path "/user/123/adf"
            String sourceFile = new Path(entry.getKey()).toUri()
                    .getPath();
            String fileTempPath = new Path(entry.getValue()).toUri()
                    .getPath();
            if (sourceFileDetails.containsKey(sourceFile)) {
                targetFileMap.put(fileTempPath, sourceFileDetails.get(sourceFile));
            }
        }
        return targetFileMap;
    }
    
    protected String getJobDescription() {
        StringBuilder jobDescription = new StringBuilder();
        // Yields text such as "Crawling table orders" for a target table named orders.
        jobDescription.append("Crawling table").append(" ").append(fileOptions.getTargetTableName());
        return jobDescription.toString();
    }
    
    protected Dataset<Row> addFileNameColumn(Dataset<Row> fileDF) {
        try {
            // input_file_name gives the full URI of the file each row came from; the timestamp
            // column reads this column, so this method must run first.
            fileDF = fileDF.withColumn("ziw_file_name", functions.input_file_name());
            return fileDF;
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }
    
    protected Dataset<Row> addModifiedTimestampColumn(Dataset<Row> fileDF) {
        try {
            // The file name is cast to string and passed to the function registered by
            // registerCustomUDF, which strips the scheme before lookup.
            fileDF = fileDF.withColumn("ziw_file_modified_timestamp",
                    functions.callUDF("getFileModifiedTimeStamp", fileDF.col("ziw_file_name")
                            .cast(DataTypes.StringType)));
            return fileDF;
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }
    
    @Override
    public boolean postJob() {
        // Error-table failures are logged and do not fail the job; the audit update in finally
        // runs whether or not they occur.
        try {
            String badRecordsBasePath = fileOptions.getBadRecordsPath();
            String db = fileOptions.getTargetSchemaName();
            // The error count is read from the rebuilt table, filtered by this job's id, and later
            // decides whether files get archived.
            String errorTable = db + "." + fileOptions.getErrorTableName();
            createErrorTable(badRecordsBasePath, db, fileOptions.getErrorTableName());
            setErrorRecords(CrawlUtil.getErrorRecordCount(spark, errorTable, jobId));
        } catch (Exception e) {
            LOG.error("Error creating error table", e);
            e.printStackTrace();
        } finally {
            FilesIngestionAuditDAOImpl fiadi = new FilesIngestionAuditDAOImpl();
            fiadi.updateFileAudit(tableId);
        }
        // The overall result comes only from the watermark update, not from the error-table step.
        return updateLastIngestedCDCValue();
    }
    
    @Override
    public boolean postJobActions(boolean isCrawlSuccessful) {
        // Archiving never changes the returned status; its success or failure is only recorded in
        // the job summary.
        boolean postJobActionsStatus = super.postJobActions(isCrawlSuccessful);
        boolean isFileArchiveEnabled = fileOptions.getEnableFileArchive();
        boolean archiveFilesWithErrorRecords = fileOptions.getArchiveFilesWithErrorRecords();
        if (postJobActionsStatus && isFileArchiveEnabled) {
            LOG.info("Starting Archive Of Files");
            // Files are archived when no error records were counted, or when archiving such files
            // is explicitly allowed.
            if (errorRecords == 0 || archiveFilesWithErrorRecords) {
                try {
                    archiveFiles();
                    ProgressUtil.addToJobSummary(jobId, "Archive of files completed.");
                } catch (Exception e) {
                    ProgressUtil.addToJobSummary(jobId, "Archive of files failed. Please check the logs.");
                    LOG.error("Archive of files failed ", e);
                }
            } else
                LOG.info("Skipping Archive of files as files have some error records and archiveFiles with error records is set to false");
        }
        return postJobActionsStatus;
    }
    
    private void archiveFiles() {
        long skip = 0L;
        FilesIngestionAuditDAOImpl filesIngestionAuditDAO = new FilesIngestionAuditDAOImpl();
        // Audit rows are read in pages of the configured limit (default 1000) until a page comes
        // back empty, so the files of every page are archived.
        long limit = Long.parseLong(ConfigServiceFactory.getConfigService().getString("meta_db_limit", ConfigServiceFactory.getConfigService().getString("meta_db_limit_default", "1000"), ConfigType.ENTITY, "table", tableId));
        List<FilesIngestionAudit> filesIngestionAudits = new ArrayList<>();
        List<FilesIngestionAudit> page;
        // The loop stops only on an empty page, so a short final page still costs one more query.
        // Example with limit 1000 and 2300 rows: reads at skip 0, 1000, 2000 and 3000, the last
        // returning nothing.
        do {
            page = filesIngestionAuditDAO.getIngestedFiles(tableId, skip, limit);
            filesIngestionAudits.addAll(page);
            skip += limit;
        } while (!page.isEmpty());
        for (FilesIngestionAudit filesIngestionAudit : filesIngestionAudits) {
            // Only audit rows marked as ingested are archived; others are skipped silently.
            if (filesIngestionAudit.getIngested()) {
                String srcFilePath = filesIngestionAudit.getSourceFilePath();
                String archiveDir = fileOptions.getArchiveBasePath();
                LOG.info("Archive base path is: " + archiveDir);
                
                try {
                    org.apache.hadoop.fs.Path srcPath = new org.apache.hadoop.fs.Path(srcFilePath);
                    FileSystem srcFileSystem = srcPath.getFileSystem(CrawlUtil.getConfWithStorageKeys(spark, runTimeContext.dataLake().fsConfiguration()));
                    
                    // create parent directory
                    String archivePath = getArchivalPath(srcFilePath, archiveDir, srcFileSystem);
                    org.apache.hadoop.fs.Path destPath = new org.apache.hadoop.fs.Path(archivePath);
                    FileSystem destFileSystem = destPath.getFileSystem(CrawlUtil.getConfWithStorageKeys(spark, runTimeContext.dataLake().fsConfiguration()));
                    // The archive directory is created first, so the copy below lands the file
                    // inside it under its own name.
                    if (!destFileSystem.exists(new org.apache.hadoop.fs.Path(archivePath))) {
                        if (!destFileSystem.mkdirs(new org.apache.hadoop.fs.Path(archivePath))) {
                            throw new IWException("Could not create parent directory" + archivePath + ".");
                        }
                    }
                    
                    String archivalBehaviour = fileOptions.getArchiveBehaviour();
                    boolean deleteSourceFile = false;
                    
                    // Only "move" deletes the source after copying; an empty or unrecognized
                    // behaviour falls back to copying.
                    if (StringUtils.isNotEmpty(archivalBehaviour)) {
                        if (archivalBehaviour.equalsIgnoreCase("copy")) {
                            deleteSourceFile = false;
                        } else if (archivalBehaviour.equalsIgnoreCase("move")) {
                            deleteSourceFile = true;
                        }
                    }
                    
                    if (deleteSourceFile)
                        LOG.info("Moving from " + srcFilePath + " to " + archivePath);
                    else
                        LOG.info("Copying from " + srcFilePath + " to " + archivePath);
                    
                    FileUtil fileUtil = new FileUtil();
                    // Overwrite is true, so a file already archived under the same name is
                    // replaced.
                    fileUtil.copy(srcFileSystem, srcPath, destFileSystem, destPath, deleteSourceFile, true, CrawlUtil.getConfWithStorageKeys(spark, runTimeContext.dataLake().fsConfiguration()));
                    LOG.info("Finished archiving files");
                } catch (IOException e) {
                    LOG.error("Archive of failed for file: " + srcFilePath + " due to: " + e);
                    e.printStackTrace();
                } catch (Exception e) {
                    LOG.error("Archive of files failed due to : " + e);
                    e.printStackTrace();
                    throw new IWException("Archive of files failed due to : " + e.getMessage());
                }
            }
        }
    }
    
    public String getArchivalPath(String sourceFilePath, String archivePath, FileSystem sourceFileSystem) {
        String finalDir = null;
        try {
            String relativePath = sourceFilePath.replace(sourceFileSystem.getUri().toString(), "");
            // java.io.File normalizes the path string, which can drop repeated or trailing
            // separators before splitting.
            relativePath = new File(relativePath).getPath();
            
            String[] sourceDirectories = relativePath.split("/");
            if (sourceFileSystem.isDirectory(new org.apache.hadoop.fs.Path(sourceFilePath))) {
                if (sourceDirectories.length >= 1) {
                    finalDir = sourceDirectories[sourceDirectories.length - 1];
                } else {
                    finalDir = sourceFilePath;
                }
            } else {
                // A bare name with no separator has a single segment, so the whole source path is
                // used as the directory name.
                if (sourceDirectories.length > 1)
                    finalDir = sourceDirectories[sourceDirectories.length - 2];
                else
                    finalDir = sourceFilePath;
            }
        } catch (Exception ex) {
            LOG.error("source File Path isn't correct/doesn't exists");
        }
        
        String destString = IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getJoinedPath(fileOptions.getSourceBasePath(), archivePath), finalDir);
        LOG.info("Dest string:: " + destString);
        return destString;
    }
    
    private boolean updateLastIngestedCDCValue() {
        // When watermark tracking is off the job reports success; otherwise the latest value of
        // the watermark column in the target table is stored if needed.
        if (fileOptions.isAddLastIngestedCDCValue()) {
            return updateLastIngestedCDCValueIfNeeded(CrawlUtil.getLastIngestedCDCValue(spark, fileOptions.getTargetSchemaName(), fileOptions.getTargetTableName(), fileOptions.getWaterMarkColumn()));
        }
        return true;
    }
    
    private void createErrorTable(String badRecordsBasePath, String db, String tableName) {
        String errorTable = db + "." + fileOptions.getErrorTableName();
        // The table is dropped and recreated on every run, so its definition always matches the
        // current columns and bad-records location.
        String dropTable = "DROP TABLE IF EXISTS " + errorTable;
        List<StructField> columns = getErrorTableColumns();
        String partitionColumn = "jobId";
        
        String createTable =
                CrawlUtil.errorTableCreateStatement(
                        errorTable, columns, partitionColumn,
                        fileOptions.isCreateHiveCompatibleTable(),
                        badRecordsBasePath);
        spark.sql(dropTable);
        spark.sql(createTable);
        // Partitions already present under the bad-records path are registered either by MSCK
        // REPAIR for Hive-compatible tables or through the Spark catalog, which needs the current
        // database set first because it is given the bare table name.
        if (fileOptions.isCreateHiveCompatibleTable()) {
            String partitionSQL = "MSCK REPAIR TABLE " + errorTable;
            spark.sql(partitionSQL);
        } else {
            spark.catalog().setCurrentDatabase(db);
            spark.catalog().recoverPartitions(tableName);
        }
    }
    
    private List<StructField> getErrorTableColumns() {
        List<StructField> columns = new ArrayList<>();
        columns.add(StructField.apply("path", DataTypes.StringType, true, Metadata.empty()));
        columns.add(StructField.apply("reason", DataTypes.StringType, true, Metadata.empty()));
        columns.add(StructField.apply("record", DataTypes.StringType, true, Metadata.empty()));
        // jobId is both the last column and the partition column named in createErrorTable, and
        // the error count query filters on it.
        columns.add(StructField.apply("jobId", DataTypes.StringType, true, Metadata.empty()));
        
        return columns;
    }
}
