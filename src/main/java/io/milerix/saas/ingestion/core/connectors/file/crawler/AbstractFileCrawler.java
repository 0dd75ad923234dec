/*
 * Builds the file-specific crawl options and the list of source files for a table crawl, and
 * records that list in the files ingestion audit store. The constructor resolves the host and
 * cloud types from the source, and addCommonFileOptions fills the shared options, adding SFTP
 * credentials for remote hosts. addAuditEntries calls getSourceFileDetailsList, which clears prior
 * audits on a full load, and getFilesTobeIngested then dispatches to the SFTP lister or the Hadoop
 * file system lister. filterFiles drops files whose audit entry shows them unchanged, and each
 * remaining file is inserted as not yet ingested. getConfiguration separately builds the Hadoop
 * configuration that carries the decrypted cloud credentials.
 */
package io.milerix.saas.ingestion.core.connectors.file.crawler;

import com.jcraft.jsch.ChannelSftp;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.sftpclient.SFTPClient;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.IngestionEncryptionUtils;
import io.milerix.saas.ingestion.core.connectors.file.datacrawler.AbstractFileOptions;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.AbstractCrawler;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.HostType;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceFileDetails;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.ingest.utils.SyncType;
import io.milerix.saas.ingestion.core.job.utils.CloudType;
import io.milerix.saas.ingestion.core.job.utils.JobType;
import io.milerix.saas.ingestion.core.job.utils.RunType;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.core.utils.DbfsUtils;
import io.milerix.saas.ingestion.dao.impl.FilesIngestionAuditDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.FilesIngestionAudit;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.json.simple.JSONObject;

/**
 * Manipulates the file data which is needed for building the records
 */
public abstract class AbstractFileCrawler extends AbstractCrawler {

	/**
	 * Parsed from the connection's host type in the constructor and left null when that string is
	 * empty; addAuditEntries reads it to label each audit row and to interpret file timestamps.
	 */
	protected HostType hostType;
	/**
	 * Parsed from the source's cloud type in the constructor and null when absent; it is used only
	 * together with hostType when converting file modified timestamps in addAuditEntries.
	 */
	protected CloudType cloudType;

	public AbstractFileCrawler(JobArguments jobArguments) {
		super(jobArguments);
		// Enum.valueOf throws IllegalArgumentException for a value that matches no constant after
		// upper-casing, so an unknown cloud type fails construction; for example s3 becomes S3.
		String cloudTypeInString = CoreHelper.getCloudType(source);
		if (StringUtils.isNotEmpty(cloudTypeInString)) {
			cloudType = Enum.valueOf(CloudType.class, cloudTypeInString.toUpperCase());
		}
		// Same rule as for the cloud type: an empty value leaves the field null, and an unknown
		// value fails construction.
		String hostTypeInString = source.getConnection().getHostType();
		if (StringUtils.isNotEmpty(hostTypeInString)) {
			hostType = Enum.valueOf(HostType.class, hostTypeInString.toUpperCase());
		}
	}

	/**
	 * Forms the File Path - SourceBasePath/RelativePath/TableRelativePath
	 *
	 * @param configuration Table Configuration
	 * @return
	 */
	protected String getSourceFilePath(Table.Configuration configuration) {
		// The inner join combines the base and relative source paths, and the table's relative
		// path is then appended, so the table folder lies under both.
		String sourceBasePath = source.getSourceBasePath();
		String sourceBasePathRelative = source.getSourceBasePathRelative();
		return IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getJoinedPath(sourceBasePath, sourceBasePathRelative), configuration.getSourceRelativePath());
	}

	/**
	 * Adds the Common File crawler options to crawl Options
	 *
	 * @param crawlOptions
	 * @param crawlOptionsFromParams
	 */
	protected void addCommonFileOptions(AbstractFileOptions crawlOptions, JSONObject crawlOptionsFromParams) {
		//Host Type is always found in the source connection
		String hostTypeInString = source.getConnection().getHostType();
		// This local value shadows the field and is what the remote check below tests.
		HostType hostType = Enum.valueOf(HostType.class, hostTypeInString.toUpperCase());
		Table.Configuration configuration = tableFromMetaStore.getConfiguration();
		CoreHelper.getInferSchema(configuration);
		// The error table is named after the target table, for example orders becomes
		// orders_error.
		String errorTableName = tableFromMetaStore.getConfiguration().getTargetTableName() + "_error";
		// The target base path gets the crawler's scheme before the temp path is derived from it,
		// so the temp location uses the same file system.
		String targetBasePath = CoreHelper.addSchemeToPath(schemeForPath, tableFromMetaStore.getTargetBasePath());
		Source.Connection connection = source.getConnection();
		String tableTempPath = IWSaasPathUtil.getTargetTableTempPath(targetBasePath);
		JobType jobType = CoreHelper.getJobType(job);
		SourceType sourceType = CoreHelper.getSourceType(job);
		SyncType syncType = CoreHelper.getSyncType(tableFromMetaStore);
		UpdateStrategy updateStrategy = CoreHelper.getUpdateStrategy(tableFromMetaStore);
		String sourceBasePath = source.getSourceBasePath();


		// Whether the last ingested CDC value is carried in the options depends on the job type,
		// source type, sync type and update strategy together.
		boolean addLastIngestedCDCValue = CrawlHelper.shouldAddLastIngestedCDCValue(jobType, sourceType, syncType, updateStrategy);
		// Cloud and host properties come from the source and the passed parameters, and the fields
		// below are written after them.
		FileHelper.addCloudProperties(crawlOptions, crawlOptionsFromParams, source);
		FileHelper.addHostProperties(crawlOptions, source);
		crawlOptions.setAddLastIngestedCDCValue(addLastIngestedCDCValue);
		crawlOptions.setSourceBasePath(sourceBasePath);
		// Reads error_record_cache_count for this table and falls back to 100000 when it is unset.
		crawlOptions.setErrorRecordCacheCount(IngestionConfig.getIntFromTable(job, tableFromJob, "error_record_cache_count", 100000));
		crawlOptions.setHostType(hostTypeInString);

		Source.FileArchiveSettings fileArchiveSettings = source.getFileArchiveSettings();
		// There are three cases: no archive settings disables archiving explicitly, a null enable
		// flag leaves the archive options untouched, and true copies the behaviour, base path and
		// error-record flag from the archive properties.
		if(fileArchiveSettings!=null) {
			Boolean enableFileArchive = fileArchiveSettings.getEnableFileArchive();
			if (null != enableFileArchive) {
				crawlOptions.setEnableFileArchive(enableFileArchive);
				if (enableFileArchive) {
					Source.FileArchiveSettings.FileArchiveProperties fileArchiveProperties = fileArchiveSettings.getfileArchiveProperties();
					//If the Archive Behaviour is not specified in the source , we use default Value which is Copy
					String archiveBehaviour;
					// An empty or missing behaviour falls back to copy, so enabled archiving
					// always has a behaviour set.
					if (StringUtils.isNotEmpty(fileArchiveProperties.getArchiveBehaviour())) {
						archiveBehaviour = fileArchiveProperties.getArchiveBehaviour();
					} else {
						archiveBehaviour = "copy";
					}
					String archiveBasePath = fileArchiveProperties.getArchiveBasePath();
					Boolean archiveFilesWithErrorRecords = fileArchiveProperties.getArchiveFilesWithErrorRecords();
					crawlOptions.setArchiveBehaviour(archiveBehaviour);
					crawlOptions.setArchiveBasePath(archiveBasePath);
					crawlOptions.setArchiveFilesWithErrorRecords(archiveFilesWithErrorRecords);
				}
			}
		}else{
			crawlOptions.setEnableFileArchive(false);
		}

		// Only a REMOTE host gets SFTP credentials, and the name check ignores case.
		if (hostType.name().equalsIgnoreCase("remote")) {
			addSftpConnectionCreds(crawlOptions, connection);
		}

		// The temp path, error table name and file audit column flag are set last, for every host
		// type.
		crawlOptions.setTempPath(tableTempPath);
		crawlOptions.setErrorTableName(errorTableName);
		crawlOptions.setAddFileSpecificAuditColumns(true);
	}

	/**
	 * Adding SFTP connection creds
	 *
	 * @param crawlOptions
	 * @param connection
	 */
	protected void addSftpConnectionCreds(AbstractFileOptions crawlOptions, Source.Connection connection) {
		String sftpHost = connection.getSftpHost();
		// A missing port defaults to 22, the standard SSH port.
		Integer sftpPort = (null != connection.getSftpPort()) ? connection.getSftpPort() : 22;
		String sftpUsername = connection.getUsername();
		// The stored password is decrypted with the platform utility and then re-encrypted below,
		// keyed by the job and table ids, so the options carry a value tied to this job and table
		// rather than the stored ciphertext.
		String sftpPassword = EncryptionUtil.decryptPassword(connection.getPassword());
		AbstractFileOptions.SFTPConnectionDetails sftpConnCreds = crawlOptions.new SFTPConnectionDetails();
		sftpConnCreds.setHost(sftpHost);
		sftpConnCreds.setPort(sftpPort);
		sftpConnCreds.setUserName(sftpUsername);
		sftpConnCreds.setPassword(IngestionEncryptionUtils.encrypt(sftpPassword, job.getId(), tableFromMetaStore.getId()));
		sftpConnCreds.setRunCrypto(false);
		crawlOptions.setSftpConnectionDetails(sftpConnCreds);
	}


	/**
	 * Delete the unprocessed Files
	 */
	protected void deleteUnprocessedFilesFromIngestionAudit() {
		// Removal is scoped by table id only, unlike clearAllFileAuditsForTable, which also takes
		// the source id.
		FilesIngestionAuditDAOImpl fiadi = new FilesIngestionAuditDAOImpl();
		fiadi.deleteUnprocessedFilesFromIngestionAudit(tableFromMetaStore.getId());
	}

	/**
	 * Writes the audit entries to files ingestion audit
	 *
	 * @param conf
	 * @return
	 */
	protected int addAuditEntries(Configuration conf) {
		// Counts inserted rows; since every file in the filtered list is inserted, the result
		// equals that list's size, and 0 when nothing new was found.
		int numberOfFilesToCrawl = 0;
		try {
			// The run type decides whether existing audits are wiped before listing, as done in
			// getSourceFileDetailsList.
			RunType runType = CrawlHelper.getRunType(job, tableFromMetaStore);
			List<SourceFileDetails> sourceFileDetailsList = getSourceFileDetailsList(tableFromMetaStore.getConfiguration(), source, source.getConnection(), runType, conf);
			FilesIngestionAuditDAOImpl filesIngestionAuditDAOImpl = new FilesIngestionAuditDAOImpl();
			for (SourceFileDetails sourceFileDetails : sourceFileDetailsList) {
				FilesIngestionAudit filesIngestionAudit = new FilesIngestionAudit();
				// The host label is the lower-cased enum name, for example REMOTE becomes remote.
				String host = hostType.name().toLowerCase();
				String sourceFilePath = sourceFileDetails.getFilePath();
				Long fileSize = sourceFileDetails.getSize();
				Long modTs = null;
				// Files without a modified timestamp are still recorded, only without one.
				if (sourceFileDetails.getFileModifiedTimestamp() != null) {
					modTs = sourceFileDetails.getFileModifiedTimestamp();
					// The local date-time is read as UTC to build the stored Timestamp, the same
					// conversion filterFiles uses, so its equality check compares values built the
					// same way.
					LocalDateTime dateTime = CrawlHelper.getLocalDateTimeFromFileModifiedTimestamp(modTs, hostType, cloudType);
					Timestamp fileModifiedTimestamp = Timestamp.from(dateTime.toInstant(java.time.ZoneOffset.UTC));
						filesIngestionAudit.setModifiedTimestamp(fileModifiedTimestamp);
				}
				filesIngestionAudit.setHost(host);
				filesIngestionAudit.setSourceFilePath(sourceFilePath);
				filesIngestionAudit.setFileSize(fileSize);
				filesIngestionAudit.setJobId(job.getId());
				filesIngestionAudit.setSourceId(source.getId());
				filesIngestionAudit.setTableId(tableFromMetaStore.getId());
				// Each row starts as not ingested.
				filesIngestionAudit.setIngested(false);
				
				filesIngestionAuditDAOImpl.insertFileIngestionAudit(filesIngestionAudit);

				numberOfFilesToCrawl++;
			}
		} catch (Exception e) {
			// Any failure, including those already wrapped by the listing methods, is rewrapped
			// with this message and keeps the cause.
			throw new IWException("Error while adding file audit entries to the audit collection", e);
		}
		return numberOfFilesToCrawl;
	}

	/**
	 * Gets the Source File Details
	 *
	 * @param configuration
	 * @param source
	 * @param connection
	 * @param runType
	 * @param conf
	 * @return
	 */
	protected List<SourceFileDetails> getSourceFileDetailsList(Table.Configuration configuration, Source source, Source.Connection connection, RunType runType, Configuration conf) {
		List<SourceFileDetails> sourceFileDetailsList;
		try {
			String sourceBasePath = source.getSourceBasePath();
			String sourceBasePathRelative = source.getSourceBasePathRelative();
			String tableRelativePath = tableFromMetaStore.getConfiguration().getSourceRelativePath();

			// Built the same way as getSourceFilePath, from the base path, the relative path and
			// the table path.
			String sourceFilesPath = IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getJoinedPath(sourceBasePath, sourceBasePathRelative), tableRelativePath);

			boolean ingestSubDirectories = getIngestSubDirectories(configuration);
			String includeFileNameRegex = CoreHelper.validateGetIncludeFileNameRegex(configuration);
			String excludeFileNameRegex = getExcludeFileNameRegex(configuration);

			// On a full load every audit row for the table and source is deleted first, so
			// filterFiles finds no prior entries and every listed file is kept for ingestion.
			if (runType.equals(RunType.FULL_LOAD)) {
				clearAllFileAuditsForTable(tableFromMetaStore.getId(), source.getId());
			}
			sourceFileDetailsList = getFilesTobeIngested(sourceFilesPath, connection, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex, conf);
		} catch (Exception e) {
			LOG.error(ExceptionUtils.getStackTrace(e));
			ProgressUtil.addToJobSummary(job.getId(), "Job failed due to: " + e.getMessage());
			// The error is logged with its full stack trace and recorded in the job summary before
			// rethrowing; the new exception carries only the message, not the cause.
			throw new IWException(e.getMessage());
		}
		return sourceFileDetailsList;
	}

	/**
	 * Clears the Previous Records with the table Id and sourceId
	 *
	 * @param tableId
	 * @param sourceId
	 */
	protected void clearAllFileAuditsForTable(String tableId, String sourceId) {
		FilesIngestionAuditDAOImpl filesIngestionAudit = new FilesIngestionAuditDAOImpl();
		filesIngestionAudit.deleteFileIngestionAudit(tableId, sourceId);
	}

	/**
	 * Gets File To be Ingested, based on Host Type & Cloud Type
	 *
	 * @param sourceFilesPath
	 * @param connection
	 * @param ingestSubDirectories
	 * @param includeFileNameRegex
	 * @param excludeFileNameRegex
	 * @return
	 * @throws IOException
	 */
	protected List<SourceFileDetails> getFilesTobeIngested(String sourceFilesPath, Source.Connection connection, boolean ingestSubDirectories, String includeFileNameRegex, String excludeFileNameRegex, Configuration configuration) throws IOException, ParseException {
		List<SourceFileDetails> sourceFileDetailsList;
		String hostTypeString = connection.getHostType();
		// Unlike the constructor, a missing host type here fails the listing with a message
		// instead of leaving a null.
		if (hostTypeString == null) {
			throw new IWException("Host type for the crawl not present");
		}
		HostType hostType = Enum.valueOf(HostType.class, hostTypeString.toUpperCase());
		switch (hostType) {
			case REMOTE:
				// The SFTP password is passed on still encrypted, and getFilesToBeIngestedFromSftp
				// decrypts it.
				String sftpUsername = connection.getUsername();
				String sftpPassword = connection.getPassword();
				String sftpHost = connection.getSftpHost();
				Integer sftpPort = connection.getSftpPort();
				sourceFileDetailsList = getFilesToBeIngestedFromSftp(sftpUsername, sftpPassword, sftpHost, sftpPort, sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
				break;
			case CLOUD:
				// The cloud type is read again from the source rather than from the field, so it
				// must be present at listing time.
				String cloudTypeString = CoreHelper.getCloudType(source);
				if (StringUtils.isEmpty(cloudTypeString)) {
					throw new IWException("Cloud type for the crawl not present");
				}
				CloudType cloudType = Enum.valueOf(CloudType.class, cloudTypeString.toUpperCase());
				switch (cloudType) {
					// GS, S3 and WASB share one path: a Hadoop FileSystem is resolved from the
					// path and the given configuration, so the credentials must already be in that
					// configuration, as getConfiguration builds it.
					case GS:
					case S3:
					case WASB:
						FileSystem inputFileSystem = CoreHelper.getFileSystem(sourceFilesPath, configuration);
						sourceFileDetailsList = getFilesToBeIngestedFromCloud(inputFileSystem, sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
						break;
					default:
						throw new IWException("Unsupported cloud type for the crawl");
				}
				break;
			// DBFS is listed through the same Hadoop file system route as cloud storage.
			case DBFS:
				FileSystem inputFileSystem = CoreHelper.getFileSystem(sourceFilesPath, configuration);
				sourceFileDetailsList = getFilesToBeIngestedFromCloud(inputFileSystem, sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
				break;
			default:
				throw new IWException("Unsupported host type for the crawl");
		}
		return sourceFileDetailsList;
	}

	/**
	 * Crawls FILES From DBFS
	 *
	 * @param dbfsHost
	 * @param dbfsToken
	 * @param sourceFilesPath
	 * @param ingestSubDirectories
	 * @param includeFileNameRegex
	 * @param excludeFileNameRegex
	 * @return
	 */
	protected List<SourceFileDetails> getFilesToBeIngestedFromDbfs(String dbfsHost, String dbfsToken, String sourceFilesPath, boolean ingestSubDirectories, String includeFileNameRegex, String excludeFileNameRegex) throws ParseException {
		// Lists through the DBFS client built from the host and token, then applies the audit
		// filter with the DBFS host type, which compares file sizes rather than timestamps.
		DbfsUtils dbfsUtils = new DbfsUtils(dbfsHost, dbfsToken);
		List<SourceFileDetails> sourceFileDetailsList = CoreHelper.getSourceFileDetailsFromDBFS(dbfsUtils, sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
		return filterFiles(sourceFileDetailsList, HostType.DBFS, null);
	}

	/**
	 * Crawls FILES from SFTP
	 *
	 * @param sftpUsername
	 * @param sftpPassword
	 * @param sftpHost
	 * @param sftpPort
	 * @param sourceFilesPath
	 * @param ingestSubDirectories
	 * @param includeFileNameRegex
	 * @param excludeFileNameRegex
	 * @return
	 */
	protected List<SourceFileDetails> getFilesToBeIngestedFromSftp(String sftpUsername, String sftpPassword, String sftpHost, Integer sftpPort, String sourceFilesPath, boolean ingestSubDirectories, String includeFileNameRegex, String excludeFileNameRegex) throws ParseException {
		ChannelSftp sftpChannel = null;
		SFTPClient sftpClient = null;
		List<SourceFileDetails> sourceFileDetailsList;
		try {
			String decryptedSftpPassword = null;
			// An empty stored password leaves the decrypted value null instead of attempting
			// decryption.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(sftpPassword)) {
				decryptedSftpPassword = EncryptionUtil.decryptPassword(sftpPassword);
			}
			sftpClient = new SFTPClient(null, sftpUsername, decryptedSftpPassword, sftpHost, sftpPort);
			sftpChannel = sftpClient.createSFTPChannel();
			sourceFileDetailsList = CoreHelper.getSourceFileDetailsFromSFTP(sftpChannel, sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
		} catch (Exception e) {

			LOG.error(e);
			// Listing failures are logged and rethrown wrapped, keeping the cause.
			throw new IWException(e);
		} finally {
			try {
				// The channel is released only if both the client and the channel were created; if
				// releasing throws, that exception replaces any one from the listing, since a
				// throw in finally takes precedence.
				if (sftpClient != null && sftpChannel != null) {
					sftpClient.releaseConnection(sftpChannel);
				}
			} catch (Exception e) {
				throw new IWException(e);
			}
		}
		// Filtering runs after the connection is released, so it touches only the audit store.
		return filterFiles(sourceFileDetailsList, HostType.REMOTE, null);
	}

	/**
	 * Crawls Files From Cloud storage through the given file system
	 *
	 * @param inputFileSystem
	 * @param sourceFilesPath
	 * @param ingestSubDirectories
	 * @param includeFileNameRegex
	 * @param excludeFileNameRegex
	 * @return
	 */
	protected List<SourceFileDetails> getFilesToBeIngestedFromCloud(FileSystem inputFileSystem, String sourceFilesPath, boolean ingestSubDirectories, String includeFileNameRegex, String excludeFileNameRegex) throws ParseException {
		List<SourceFileDetails> sourceFileDetailsList;
		try {
			sourceFileDetailsList = CoreHelper.getSourceFileDetailsFromCloud(inputFileSystem, sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
		} catch (Exception e) {
			LOG.error(e);
			throw new IWException(e.getMessage());
		}
		// The audit filter runs with the CLOUD host type, so unchanged files are detected by
		// modified timestamp, and the cloud type passed on for the timestamp conversion is GS for
		// every file system listed here.
		return filterFiles(sourceFileDetailsList, HostType.CLOUD, CloudType.GS);
	}

	/**
	 * Filter the files based on modified timestamp of the file/size of the file
	 *
	 * @param sourceFileDetailsList
	 * @param hostType
	 * @param cloudType
	 * @return
	 */
	protected List<SourceFileDetails> filterFiles(List<SourceFileDetails> sourceFileDetailsList, HostType hostType, CloudType cloudType) throws ParseException {
		List<SourceFileDetails> finalSourceFileDetailsList = new ArrayList<>();
		finalSourceFileDetailsList.addAll(sourceFileDetailsList);
		// Indexes the listing by file path for lookup against each audit row; Collectors.toMap
		// throws IllegalStateException if two listed files share a path.
		Map<String, SourceFileDetails> pathSourceFileDetailsMap = sourceFileDetailsList.stream()
				.collect(Collectors.toMap(SourceFileDetails::getFilePath, Function.identity()));
		FilesIngestionAuditDAOImpl filesIngestionAuditDAO = new FilesIngestionAuditDAOImpl();
		// The page size comes from the meta_db_limit setting for this table, with
		// META_DB_LIMIT_DEFAULT as the fallback; a non-numeric value makes parseLong throw
		// NumberFormatException.
		long limit = Long.parseLong(configService.getString("meta_db_limit", META_DB_LIMIT_DEFAULT, ConfigType.ENTITY, "table", tableFromMetaStore.getId()));
		long skip = 0;
		List<FilesIngestionAudit> filesIngestionAudits;
		// Audits are read page by page with skip and limit, for example a limit of 500 reads at
		// skip 0, 500, 1000 and so on; the loop ends at the first empty page, so one extra query
		// follows the last non-empty page.
		do {
			filesIngestionAudits = filesIngestionAuditDAO.getFilesIngestionAudits(tableFromMetaStore.getId(), skip, limit);
			for (FilesIngestionAudit filesIngestionAudit : filesIngestionAudits) {
				String filePath = filesIngestionAudit.getSourceFilePath();
				SourceFileDetails sourceFileDetails = pathSourceFileDetailsMap.get(filePath);
				if (sourceFileDetails != null) {
					// Remote and cloud files count as unchanged when the stored modified timestamp
					// equals the current one; for example an audit at 10:00 and a file still at
					// 10:00 drops the file, while a file now at 10:05 stays for re-ingestion.
					if(hostType == HostType.REMOTE || hostType == HostType.CLOUD){
						Timestamp previousModifiedTs = filesIngestionAudit.getModifiedTimestamp();
						Long modTs = sourceFileDetails.getFileModifiedTimestamp();
						LocalDateTime dateTime = CrawlHelper.getLocalDateTimeFromFileModifiedTimestamp(modTs, hostType, cloudType);
						Timestamp fileModifiedTimestamp = Timestamp.from(dateTime.toInstant(java.time.ZoneOffset.UTC));
						if(previousModifiedTs.equals(fileModifiedTimestamp)){
							sourceFileDetailsList.remove(sourceFileDetails);
						}
					}else{
						// Other host types, such as DBFS, compare sizes instead: a stored 2048
						// bytes against a listed 2048 drops the file, and any other size keeps it.
						Long fileSize = filesIngestionAudit.getFileSize();
						Long size = sourceFileDetails.getSize();
						if (fileSize.equals(size)) {
							sourceFileDetailsList.remove(sourceFileDetails);
						}
					}
				}
			}
			skip += limit;
		} while (!filesIngestionAudits.isEmpty());
		// The list passed in is pruned in place and returned, so callers get the same list object
		// minus unchanged files, and files with no audit row always remain.
		return sourceFileDetailsList;
	}

	/**
	 * Whether to include Sub Directories or not
	 *
	 * @param configuration
	 * @return
	 */
	protected boolean getIngestSubDirectories(Table.Configuration configuration) {
		// A null setting means subdirectories are included.
		Boolean ingestSubDirectories = configuration.getIngestSubDirectories();
		if (ingestSubDirectories == null) {
			return true;
		}
		return ingestSubDirectories;
	}

	/**
	 * Gets the Exclude File regex
	 *
	 * @param configuration
	 * @return
	 */
	protected String getExcludeFileNameRegex(Table.Configuration configuration) {
		// A null or empty value collapses to an empty string, so callers always get a non-null
		// regex.
		String excludeFileNameRegex = configuration.getExcludeFileNameRegex();
		if (StringUtils.isEmpty(excludeFileNameRegex)) {
			return "";
		}
		return excludeFileNameRegex;
	}

	/**
	 * Computes Configuration based on the host type
	 *
	 * @param crawlOptions
	 * @param secretKey
	 * @param salt
	 * @return
	 */
	protected Configuration getConfiguration(CrawlOptions crawlOptions, String secretKey, String salt) {
		// Wraps the generic crawl options to read the host, cloud and credential fields.
		AbstractFileOptions abstractFileOptions = new AbstractFileOptions(crawlOptions);
		// Stays empty for non-cloud hosts.
		Configuration configuration = new Configuration();
		Configuration sparkConfiguration = new org.apache.hadoop.conf.Configuration();
		try {
			ComputeType computeType = runTimeContext.computeType();
			// On Databricks compute the credentials are copied into the live Spark session's
			// Hadoop configuration, so they apply to that shared session; other compute types get
			// a fresh configuration.
			if (computeType.equals(ComputeType.databricks) || computeType.equals(ComputeType.databricksInteractive)) {
				sparkConfiguration = runTimeContext.engine().iwSparkSessionInstance().sparkSession().sparkContext().hadoopConfiguration();
			}
			String hostType = abstractFileOptions.getHostType();
			String cloudType;
			String cloudAccessType;

			// Host type matching ignores case; remote, local_fs and dbfs need no credentials and
			// fall through with the empty configuration.
			switch (hostType.toLowerCase()) {
				case "cloud":
					cloudType = abstractFileOptions.getCloudType();
					cloudAccessType = abstractFileOptions.getCloudAccessType();
					// Both the cloud type and the access type are required before any credentials
					// are read.
					if (cloudType == null) {
						throw new IWException("CloudType Not Present");
					}

					if (cloudAccessType == null) {
						throw new IWException("Cloud Access Type Not Present");
					}
					switch (cloudType.toLowerCase()) {
						case "gs":
							String serviceAccountEmail = abstractFileOptions.getServiceAccountEmail();
							String serviceAccountPrivateKeyId = abstractFileOptions.getServiceAccountPrivateKeyId();
							String encryptedServiceAccountPrivateKey = abstractFileOptions.getServiceAccountPrivateKey();
							// Each secret in the options is stored encrypted and is decrypted here
							// with the given secret key and salt before it reaches the helper that
							// builds the configuration.
							configuration = CoreHelper.getGcsConfiguration(cloudAccessType, serviceAccountEmail, serviceAccountPrivateKeyId, IngestionEncryptionUtils.decrypt(encryptedServiceAccountPrivateKey, secretKey, salt));
							break;
						case "s3":
							String s3AccessKey = abstractFileOptions.getS3AccessKey();
							String encryptedS3SecretKey = abstractFileOptions.getS3SecretKey();
							String s3AccessScheme = abstractFileOptions.getS3AccessScheme();
							configuration = CoreHelper.getS3Configuration(cloudAccessType, s3AccessKey, s3AccessScheme, IngestionEncryptionUtils.decrypt(encryptedS3SecretKey, secretKey, salt));
							break;
						case "wasb":
							String wasbAccountName = abstractFileOptions.getWasbAccountName();
							String wasbContainerName = abstractFileOptions.getWasbContainerName();
							String encryptedAccountKey = abstractFileOptions.getWasbAccountKey();
							// The gov cloud flag is normalised by CoreHelper before the WASB
							// configuration is built.
							boolean supportGovCloud = CoreHelper.getSupportGovCloud(abstractFileOptions.getSupportGovCloud());
							configuration = CoreHelper.getWasbConfiguration(cloudAccessType, wasbContainerName, wasbAccountName, IngestionEncryptionUtils.decrypt(encryptedAccountKey, secretKey, salt), supportGovCloud);
							break;
						default:
							throw new IWException("Cloud type is not correct " + cloudType);
					}
					break;
				case "remote":
                case "local_fs":
                case "dbfs":
					break;
                default:
					throw new IWException("Host type is not correct " + hostType);
			}
			// Every entry of the credential configuration is copied onto the target, overwriting
			// any key already set there.
			for (Map.Entry<String, String> entry : configuration) {
				sparkConfiguration.set(entry.getKey(), entry.getValue());
			}
			return sparkConfiguration;
		}catch(Exception ex){
			// Any exception, including the IWExceptions thrown above for a missing or unknown host
			// or cloud type, fails the call rather than returning a configuration without the
			// credentials.
			throw new IWException(ex);
		}
	}
}
