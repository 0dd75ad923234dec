/*
 * Holds the settings for reading one table's files, layered on top of CrawlOptions: where the
 * files live (local, a remote SFTP host, or a cloud store), the credentials for each kind of
 * store, how file content is parsed, and whether and where processed files are archived. The
 * fields are plain bean properties. The two is...Source methods classify the source by comparing
 * hostType and cloudType as text. A private helper fills an SFTPConnectionDetails from a JSON
 * table description and supplies defaults. Both toString methods mask secret values so that the
 * objects can be logged.
 */
package io.milerix.saas.ingestion.core.connectors.file.datacrawler;

import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A mutable options bean with no checks between fields. The credential fields for GCS, S3, WASB
 * and SFTP can all be set together, and only callers decide which ones apply, for example through
 * isSFTPSource or isGCSSource.
 */
public class AbstractFileOptions extends CrawlOptions {

  private String hostType;
  private String cloudType;
  private String serviceAccountPrivateKey;
  private String serviceAccountPrivateKeyId;
  private String serviceAccountEmail;
  private String s3AccessKey;
  private String s3SecretKey;
  private String s3AccessScheme;
  private String wasbAccountName;
  private String wasbContainerName;
  private String wasbAccountKey;
  private boolean supportGovCloud;
  private String jobId;

  /**
   * These two fields back the overriding accessors further down, so getSourceId and getTableId on
   * this type read only these fields and never any value held by CrawlOptions.
   */
  private String sourceId;
  private String tableId;

  private boolean addFileSpecificAuditColumns;
  private boolean multiline;
  private boolean inferSchema;
  private Map<String, String> sourceFileDetails;
  private SFTPConnectionDetails sftpConnectionDetails;
  /**
   * The setter stores the caller's array reference and the getter returns that same array, so
   * later changes to the array through either side show up in these options.
   */
  private String[] sourceFilePaths;

  private String charset;
  private String nullString;
  private String dateFormat;
  private String timestampFormat;

  private String cloudAccessType;
  private boolean enableFileArchive;
  private String archiveBasePath;
  private String basePath;
  private String archiveBehaviour;
  private boolean archiveFilesWithErrorRecords;
  private String recordSeparator;

  public void setArchiveFilesWithErrorRecords(boolean archiveFilesWithErrorRecords) {
    this.archiveFilesWithErrorRecords = archiveFilesWithErrorRecords;
  }

  public boolean getArchiveFilesWithErrorRecords() {
    return archiveFilesWithErrorRecords;
  }

  public void setArchiveBehaviour(String archiveBehaviour) {
    this.archiveBehaviour = archiveBehaviour;
  }

  public String getArchiveBehaviour() {
    return archiveBehaviour;
  }

  public void setArchiveBasePath(String archiveBasePath) {
    this.archiveBasePath = archiveBasePath;
  }

  public String getArchiveBasePath() {
    return archiveBasePath;
  }

  /**
   * The field is named basePath, but it is reached only through the setSourceBasePath and
   * getSourceBasePath accessors, and toString prints it under the label basePath.
   */
  public void setSourceBasePath(String basePath) {
    this.basePath = basePath;
  }

  public String getSourceBasePath() {
    return basePath;
  }

  /**
   * The parameter is a boxed Boolean that is unboxed into a primitive field, so passing null
   * throws a NullPointerException instead of storing false.
   */
  public void setEnableFileArchive(Boolean enableFileArchive) {
    this.enableFileArchive = enableFileArchive;
  }

  public boolean getEnableFileArchive() {
    return enableFileArchive;
  }

  public String getServiceAccountPrivateKey() {
    return serviceAccountPrivateKey;
  }

  public void setServiceAccountPrivateKey(String serviceAccountPrivateKey) {
    this.serviceAccountPrivateKey = serviceAccountPrivateKey;
  }

  public String getServiceAccountPrivateKeyId() {
    return serviceAccountPrivateKeyId;
  }

  public void setServiceAccountPrivateKeyId(String serviceAccountPrivateKeyId) {
    this.serviceAccountPrivateKeyId = serviceAccountPrivateKeyId;
  }

  public String getServiceAccountEmail() {
    return serviceAccountEmail;
  }

  public void setServiceAccountEmail(String serviceAccountEmail) {
    this.serviceAccountEmail = serviceAccountEmail;
  }

  public String getCloudAccessType() {
    return cloudAccessType;
  }

  public void setCloudAccessType(String cloudAccessType) {
    this.cloudAccessType = cloudAccessType;
  }

  public String getWasbContainerName() {
    return wasbContainerName;
  }

  public void setWasbContainerName(String wasbContainerName) {
    this.wasbContainerName = wasbContainerName;
  }

  public boolean getSupportGovCloud() {
    return supportGovCloud;
  }

  public void setSupportGovCloud(boolean supportGovCloud) {
    this.supportGovCloud = supportGovCloud;
  }

  public Map<String, String> getSourceFileDetails() {
    return sourceFileDetails;
  }

  public void setSourceFileDetails(Map<String, String> sourceFileDetails) {
    this.sourceFileDetails = sourceFileDetails;
  }

  public boolean isInferSchema() {
    return inferSchema;
  }

  public void setInferSchema(boolean inferSchema) {
    this.inferSchema = inferSchema;
  }

  /**
   * Hands the given options to the CrawlOptions copy constructor. Fields declared in this class
   * keep their defaults (null or false) until their setters are called.
   */
  public AbstractFileOptions(CrawlOptions crawlOptions) {
    super(crawlOptions);
  }

  public AbstractFileOptions() {
  }

  public boolean isAddFileSpecificAuditColumns() {
    return addFileSpecificAuditColumns;
  }

  public void setAddFileSpecificAuditColumns(boolean addFileSpecificAuditColumns) {
    this.addFileSpecificAuditColumns = addFileSpecificAuditColumns;
  }

  public String getWasbAccountName() {
    return wasbAccountName;
  }

  public void setWasbAccountName(String wasbAccountName) {
    this.wasbAccountName = wasbAccountName;
  }

  public String getWasbAccountKey() {
    return wasbAccountKey;
  }

  public void setWasbAccountKey(String wasbAccountKey) {
    this.wasbAccountKey = wasbAccountKey;
  }

  public String getS3SecretKey() {
    return s3SecretKey;
  }

  public void setS3SecretKey(String s3SecretKey) {
    this.s3SecretKey = s3SecretKey;
  }

  public String getS3AccessKey() {
    return s3AccessKey;
  }

  public void setS3AccessKey(String s3AccessKey) {
    this.s3AccessKey = s3AccessKey;
  }

  public String getS3AccessScheme() {
    return s3AccessScheme;
  }

  public void setS3AccessScheme(String s3AccessScheme) {
    this.s3AccessScheme = s3AccessScheme;
  }

  public boolean isMultiline() {
    return multiline;
  }

  public void setMultiline(boolean multiline) {
    this.multiline = multiline;
  }

  public String getHostType() {
    return hostType;
  }

  public void setHostType(String hostType) {
    this.hostType = hostType;
  }

  public String getCloudType() {
    return cloudType;
  }

  public void setCloudType(String cloudType) {
    this.cloudType = cloudType;
  }

  /**
   * The comparison ignores case, and calling equalsIgnoreCase on the literal makes a null hostType
   * return false instead of throwing. Both "remote" and "REMOTE" count as SFTP.
   */
  public boolean isSFTPSource() {
    return "remote".equalsIgnoreCase(hostType);
  }

  /**
   * Both conditions must hold. For example, hostType "CLOUD" with cloudType "GS" gives true, while
   * hostType "remote" gives false whatever cloudType is, and a null in either field gives false.
   */
  public boolean isGCSSource() {
    return "cloud".equalsIgnoreCase(hostType) && "gs".equalsIgnoreCase(cloudType);
  }

  public SFTPConnectionDetails getSftpConnectionDetails() {
    return sftpConnectionDetails;
  }

  public void setSftpConnectionDetails(SFTPConnectionDetails sftpConnectionDetails) {
    this.sftpConnectionDetails = sftpConnectionDetails;
  }

  public String[] getSourceFilePaths() {
    return sourceFilePaths;
  }

  public void setSourceFilePaths(String [] sourceFilePaths) {
    this.sourceFilePaths = sourceFilePaths;
  }

  public String getRecordSeparator() {
    return recordSeparator;
  }

  public void setRecordSeparator(String recordSeparator) {
    this.recordSeparator = recordSeparator;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public String getNullString() {
    return nullString;
  }

  public void setNullString(String nullString) {
    this.nullString = nullString;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  public String getTimestampFormat() {
    return timestampFormat;
  }

  public void setTimestampFormat(String timestampFormat) {
    this.timestampFormat = timestampFormat;
  }

  /**
   * This is a non-static inner class, so each instance is tied to an enclosing AbstractFileOptions
   * and must be created as outer.new SFTPConnectionDetails().
   */
  public class SFTPConnectionDetails{
    private String identity;
    private String password;
    private String userName;
    private String host;
    /**
     * The port is stored boxed, so it can hold null, but getPort returns a primitive int.
     */
    private Integer port;
    private String passPhrase;
    private String secretKey;
    private String algorithm;
    private boolean runCrypto;

    public String getIdentity() {
      return identity;
    }

    public void setIdentity(String identity) {
      this.identity = identity;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getUserName() {
      return userName;
    }

    public void setUserName(String userName) {
      this.userName = userName;
    }

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    /**
     * Unboxing happens here, so reading the port before setPort has been given a non-null value
     * throws a NullPointerException.
     */
    public int getPort() {
      return port;
    }

    public void setPort(Integer port) {
      this.port = port;
    }

    public String getPassPhrase() {
      return passPhrase;
    }

    public void setPassPhrase(String passPhrase) {
      this.passPhrase = passPhrase;
    }

    public String getSecretKey() {
      return secretKey;
    }

    public void setSecretKey(String secretKey) {
      this.secretKey = secretKey;
    }

    public String getAlgorithm() {
      return algorithm;
    }

    public void setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
    }

    public boolean isRunCrypto() {
      return runCrypto;
    }

    public void setRunCrypto(boolean runCrypto) {
      this.runCrypto = runCrypto;
    }

    /**
     * Masks password, passPhrase, secretKey and algorithm with fixed asterisks. Identity,
     * userName, host, port and runCrypto are printed as they are.
     */
    @Override
    public String toString() {
      return "SFTPConnectionDetails{" +
              "identity='" + identity + '\'' +
              ", password='********'" +
              ", userName='" + userName + '\'' +
              ", host='" + host + '\'' +
              ", port='" + port + '\'' +
              ", passPhrase='**********'" +
              ", secretKey='***********'" +
              ", algorithm='************'" +
              ", runCrypto=" + runCrypto +
              '}';
    }
  }

  /**
   * Fills the passed-in instance in place and returns that same instance, not a new object. If the
   * "sftpConnectionDetails" object inside tableDetails is empty, nothing is set and the instance
   * comes back unchanged.
   */
  private SFTPConnectionDetails getFTPConnectionDetails (JSONObject tableDetails, SFTPConnectionDetails sftpConnectionDetails){
    JSONObject conn = (JSONObject) DistJobsUtil.getValueFromJsonObject(tableDetails, "sftpConnectionDetails");
    if(!conn.isEmpty()){
      // identity, passPhrase, secretKey and algorithm are read with an explicit null default.
      // userName, password and host use the two-argument lookup with no default.
      sftpConnectionDetails.setIdentity((String) DistJobsUtil.getValueFromJsonObject(conn, "identity", null));
      sftpConnectionDetails.setUserName((String) DistJobsUtil.getValueFromJsonObject(conn, "userName"));
      sftpConnectionDetails.setPassword((String) DistJobsUtil.getValueFromJsonObject(conn, "password"));
      sftpConnectionDetails.setHost((String) DistJobsUtil.getValueFromJsonObject(conn, "host"));
      // If no port is given, it defaults to 22. json-simple parses whole numbers as Long, so a
      // direct (Integer) cast would throw a ClassCastException; the raw value is instead requested
      // as Integer through DAOHelper.getValue.
      sftpConnectionDetails.setPort(DAOHelper.getValue(Integer.class, DistJobsUtil.getValueFromJsonObject(conn, "port", 22)));
      sftpConnectionDetails.setPassPhrase((String) DistJobsUtil.getValueFromJsonObject(conn, "passPhrase", null));
      sftpConnectionDetails.setSecretKey((String) DistJobsUtil.getValueFromJsonObject(conn, "secretKey", null));
      sftpConnectionDetails.setAlgorithm((String) DistJobsUtil.getValueFromJsonObject(conn, "algorithm", null));
      // Defaults to false when the key is missing. The value is cast straight to Boolean, so a
      // JSON true or false passes, while a quoted string such as "true" would throw a
      // ClassCastException.
      sftpConnectionDetails.setRunCrypto((Boolean) DistJobsUtil.getValueFromJsonObject(conn, "runCrypto", false));
    }
    return sftpConnectionDetails;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  /**
   * Overrides the CrawlOptions accessor so that it returns the sourceId field declared here.
   */
  @Override
  public String getSourceId() {
    return sourceId;
  }

  @Override
  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  /**
   * Overrides the CrawlOptions accessor so that it returns the tableId field declared here.
   */
  @Override
  public String getTableId() {
    return tableId;
  }

  @Override
  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  /**
   * Starts with super.toString() and then lists this class's fields. The service account private
   * key and key id, both S3 keys and the WASB account key are printed only as asterisks.
   * sftpConnectionDetails is printed through its own masking toString, or as "null" when it is
   * unset.
   */
  @Override
  public String toString() {
    return "AbstractFileOptions{" +
            super.toString() +
            '\'' +
            ",hostType='" + hostType + '\'' +
            ", cloudType='" + cloudType + '\'' +
            ", serviceAccountPrivateKey='***" + '\'' +
            ", serviceAccountPrivateKeyId='***" + '\'' +
            ", serviceAccountEmail='" + serviceAccountEmail + '\'' +
            ", s3AccessKey='****" + '\'' +
            ", s3SecretKey='***" + '\'' +
            ", s3AccessScheme='" + s3AccessScheme + '\'' +
            ", wasbAccountName='" + wasbAccountName + '\'' +
            ", wasbContainerName='" + wasbContainerName + '\'' +
            ", wasbAccountKey='***" + '\'' +
            ", supportGovCloud=" + supportGovCloud +
            ", jobId='" + jobId + '\'' +
            ", sourceId='" + sourceId + '\'' +
            ", tableId='" + tableId + '\'' +
            ", addFileSpecificAuditColumns=" + addFileSpecificAuditColumns +
            ", multiline=" + multiline +
            ", inferSchema=" + inferSchema +
            ", sftpConnectionDetails=" + sftpConnectionDetails +
            ", charset='" + charset + '\'' +
            ", nullString='" + nullString + '\'' +
            ", dateFormat='" + dateFormat + '\'' +
            ", timestampFormat='" + timestampFormat + '\'' +
            ", cloudAccessType='" + cloudAccessType + '\'' +
            ", enableFileArchive=" + enableFileArchive +
            ", archiveBasePath='" + archiveBasePath + '\'' +
            ", basePath='" + basePath + '\'' +
            ", archiveBehaviour='" + archiveBehaviour + '\'' +
            ", archiveFilesWithErrorRecords=" + archiveFilesWithErrorRecords +
            ", recordSeparator='" + recordSeparator + '\'' +
            '}';
  }
}
