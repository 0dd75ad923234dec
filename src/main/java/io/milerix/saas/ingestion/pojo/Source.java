/*
 * Metadata model of a data source. It holds identity and type, base paths, identifier quoting and
 * catalog flags, a snapshot marker and the list of tables. Nested setting groups cover connection,
 * datatypes, table filters, file archiving, cloud access, CDC temp-table flags and environment.
 * Each nested group is its own bean that a caller builds and attaches with the matching setter;
 * nothing is created by default, so every group and list starts null. There are two constructors:
 * an empty one and one that fills only the id.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Date;
import java.util.List;

/** A data source, stored in the metadata collection "sources". */
public class Source {

    private String id;
    private String name;
    /**
     * sourceType and sourceSubType are free strings; this class enforces no set of values.
     */
    private String sourceType;
    private String sourceSubType;
    /**
     * targetBasePath, sourceBasePath and sourceBasePathRelative are separate strings; this class
     * does not derive one from another or normalise separators.
     */
    private String targetBasePath;
    private String sourceBasePath;
    private String sourceBasePathRelative;
    /**
     * quotedIdentifier and catalogSeparator are plain strings stored as given; any quoting or
     * joining of names with them happens outside this class.
     */
    private String quotedIdentifier;
    private String catalogSeparator;
    /**
     * sourceSnapshot is a string marker and lastSnapshotTime a separate Date; the setters update
     * them independently, so nothing keeps the two in step.
     */
    private String sourceSnapshot;
    private Date lastSnapshotTime;
    /**
     * These flags are boxed Booleans, so each can be null as well as true or false. Code that
     * tests one in a plain if must handle null first, or unboxing throws NullPointerException.
     */
    private Boolean useCatalogs;
    private Boolean sourceConnectionVerified;
    /**
     * hasCatalog, catalogIsDatabase and useCatalogs are stored separately, so any combination can
     * be set; nothing here makes one imply another.
     */
    private Boolean hasCatalog;
    private Boolean catalogIsDatabase;
    private Boolean sourceIngested;
    /**
     * The getter returns this list itself rather than a copy, so adding or removing entries
     * through it changes the Source.
     */
    private List<String> tables;
    /**
     * Null until a Connection is built and attached; the getter returns that same object, so
     * changes to it show through this Source.
     */
    private Connection connection;
    /**
     * Elements are of the inner class SupportedDatatype, and each instance carries a hidden
     * reference to a Source.
     */
    private List<SupportedDatatype> supportedDatatypes;
    private FilterTablesProperties filterTablesProperties;
    private FileArchiveSettings fileArchiveSettings;
    private CloudSettings cloudSettings;
    /**
     * Refers to the nested Configuration class of Source, not any other Configuration type; it
     * starts null.
     */
    private Configuration configuration;
    private Environment environment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceSubType() {
        return sourceSubType;
    }

    public void setSourceSubType(String sourceSubType) {
        this.sourceSubType = sourceSubType;
    }

    public String getTargetBasePath() {
        return targetBasePath;
    }

    public void setTargetBasePath(String targetBasePath) {
        this.targetBasePath = targetBasePath;
    }

    public String getSourceBasePath() {
        return sourceBasePath;
    }

    public void setSourceBasePath(String sourceBasePath) {
        this.sourceBasePath = sourceBasePath;
    }

    public String getSourceBasePathRelative() {
        return sourceBasePathRelative;
    }

    public void setSourceBasePathRelative(String sourceBasePathRelative) {
        this.sourceBasePathRelative = sourceBasePathRelative;
    }

    public String getQuotedIdentifier() {
        return quotedIdentifier;
    }

    public void setQuotedIdentifier(String quotedIdentifier) {
        this.quotedIdentifier = quotedIdentifier;
    }

    public String getCatalogSeparator() {
        return catalogSeparator;
    }

    public void setCatalogSeparator(String catalogSeparator) {
        this.catalogSeparator = catalogSeparator;
    }

    public String getSourceSnapshot() {
        return sourceSnapshot;
    }

    public void setSourceSnapshot(String sourceSnapshot) {
        this.sourceSnapshot = sourceSnapshot;
    }

    public Date getLastSnapshotTime() {
        return lastSnapshotTime;
    }

    public void setLastSnapshotTime(Date lastSnapshotTime) {
        this.lastSnapshotTime = lastSnapshotTime;
    }

    public Boolean getUseCatalogs() {
        return useCatalogs;
    }

    public void setUseCatalogs(Boolean useCatalogs) {
        this.useCatalogs = useCatalogs;
    }

    public Boolean getSourceConnectionVerified() {
        return sourceConnectionVerified;
    }

    public void setSourceConnectionVerified(Boolean sourceConnectionVerified) {
        this.sourceConnectionVerified = sourceConnectionVerified;
    }

    public Boolean getHasCatalog() {
        return hasCatalog;
    }

    public void setHasCatalog(Boolean hasCatalog) {
        this.hasCatalog = hasCatalog;
    }

    public Boolean getCatalogIsDatabase() {
        return catalogIsDatabase;
    }

    public void setCatalogIsDatabase(Boolean catalogIsDatabase) {
        this.catalogIsDatabase = catalogIsDatabase;
    }

    public Boolean getSourceIngested() {
        return sourceIngested;
    }

    public void setSourceIngested(Boolean sourceIngested) {
        this.sourceIngested = sourceIngested;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public List<SupportedDatatype> getSupportedDatatypes() {
        return supportedDatatypes;
    }

    public void setSupportedDatatypes(List<SupportedDatatype> supportedDatatypes) {
        this.supportedDatatypes = supportedDatatypes;
    }

    public FilterTablesProperties getFilterTablesProperties() {
        return filterTablesProperties;
    }

    public void setFilterTablesProperties(FilterTablesProperties filterTablesProperties) {
        this.filterTablesProperties = filterTablesProperties;
    }

    public FileArchiveSettings getFileArchiveSettings() {
        return fileArchiveSettings;
    }

    public void setFileArchiveSettings(FileArchiveSettings fileArchiveSettings) {
        this.fileArchiveSettings = fileArchiveSettings;
    }

    public CloudSettings getCloudSettings() {
        return cloudSettings;
    }

    public void setCloudSettings(CloudSettings cloudSettings) {
        this.cloudSettings = cloudSettings;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Declared explicitly because the id-taking constructor below would otherwise be the only one,
     * and new Source() would not compile.
     */
    public Source() {
    }

    /** A sparse source holding only the id, for partial updates. */
    public Source(String id) {
        // Only the id is assigned; every other field, including the Boolean flags and all nested
        // groups, stays null.
        this.id = id;
    }

    /**
     * Connection details used by the source: connection string, driver name and version, login,
     * schema, host type, SFTP host and port, the enableTpt flag and extra key-value parameters.
     * All are plain fields with no checks.
     */
    public static class Connection {

        private String connectionString;
        private String driverName;
        private String driverVersion;
        /**
         * username and password are plain strings; getPassword returns exactly the string last
         * set.
         */
        private String username;
        private String password;
        private String schema;
        private String hostType;
        private String sftpHost;
        /**
         * Boxed, so an unset port is null rather than zero; callers must supply any default
         * themselves.
         */
        private Integer sftpPort;
        /**
         * Boxed flag; null is possible and is distinct from false.
         */
        private Boolean enableTpt;
        /**
         * List of key, value and encrypted-flag entries; the getter returns the stored list
         * itself.
         */
        private List<ConnectionParameter> connectionParameters;

        public String getConnectionString() {
            return connectionString;
        }

        public void setConnectionString(String connectionString) {
            this.connectionString = connectionString;
        }

        public String getDriverName() {
            return driverName;
        }

        public void setDriverName(String driverName) {
            this.driverName = driverName;
        }

        public String getDriverVersion() {
            return driverVersion;
        }

        public void setDriverVersion(String driverVersion) {
            this.driverVersion = driverVersion;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getHostType() {
            return hostType;
        }

        public void setHostType(String hostType) {
            this.hostType = hostType;
        }

        public String getSftpHost() {
            return sftpHost;
        }

        public void setSftpHost(String sftpHost) {
            this.sftpHost = sftpHost;
        }

        public Integer getSftpPort() {
            return sftpPort;
        }

        public void setSftpPort(Integer sftpPort) {
            this.sftpPort = sftpPort;
        }

        public Boolean getEnableTpt() {
            return enableTpt;
        }

        public void setEnableTpt(Boolean enableTpt) {
            this.enableTpt = enableTpt;
        }

        public List<ConnectionParameter> getConnectionParameters() {
            return connectionParameters;
        }

        public void setConnectionParameters(List<ConnectionParameter> connectionParameters) {
            this.connectionParameters = connectionParameters;
        }

        /** An extra JDBC connection property; the value is encrypted when encrypted is true. */
        public static class ConnectionParameter {

            private String key;
            /**
             * The value is returned exactly as set, whatever the encrypted flag says.
             */
            private String value;
            /**
             * Boxed, so the flag may be null; this class only stores it and does no encryption or
             * decryption of value.
             */
            private Boolean encrypted;

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public Boolean getEncrypted() {
                return encrypted;
            }

            public void setEncrypted(Boolean encrypted) {
                this.encrypted = encrypted;
            }
        }
    }

    /** A type the source's driver reports, with its target SQL type; inner, made with source.new SupportedDatatype(). */
    public class SupportedDatatype {

        /**
         * The name sits beside two boxed Integer codes, the reported SQL type and the target SQL
         * type, so either code may be null; nothing here maps one to the other.
         */
        private String typeName;
        private Integer sqlType;
        private Integer targetSqlType;

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public Integer getSqlType() {
            return sqlType;
        }

        public void setSqlType(Integer sqlType) {
            this.sqlType = sqlType;
        }

        public Integer getTargetSqlType() {
            return targetSqlType;
        }

        public void setTargetSqlType(Integer targetSqlType) {
            this.targetSqlType = targetSqlType;
        }
    }

    /** Comma lists with % wildcards that limit which catalogs, schemas and tables are browsed. */
    public static class FilterTablesProperties {

        /**
         * Primitive flags that read false on a new instance; the three filter strings start null.
         */
        private boolean filterEnabled;
        /**
         * Stored separately from filterEnabled, so the two can be set in any combination.
         */
        private boolean dataSyncWithFilter;
        /**
         * Each filter is kept as one raw string; this class does not split or match them.
         */
        private String catalogsFilter;
        private String schemasFilter;
        private String tablesFilter;

        public boolean getFilterEnabled() {
            return filterEnabled;
        }

        public void setFilterEnabled(boolean filterEnabled) {
            this.filterEnabled = filterEnabled;
        }

        public boolean getDataSyncWithFilter() {
            return dataSyncWithFilter;
        }

        public void setDataSyncWithFilter(boolean dataSyncWithFilter) {
            this.dataSyncWithFilter = dataSyncWithFilter;
        }

        public String getCatalogsFilter() {
            return catalogsFilter;
        }

        public void setCatalogsFilter(String catalogsFilter) {
            this.catalogsFilter = catalogsFilter;
        }

        public String getSchemasFilter() {
            return schemasFilter;
        }

        public void setSchemasFilter(String schemasFilter) {
            this.schemasFilter = schemasFilter;
        }

        public String getTablesFilter() {
            return tablesFilter;
        }

        public void setTablesFilter(String tablesFilter) {
            this.tablesFilter = tablesFilter;
        }
    }

    /**
     * Archive switch plus its detailed properties; enableFileArchive is a boxed Boolean and
     * fileArchiveProperties starts null, so both must be checked before use.
     */
    public static class FileArchiveSettings {

        private Boolean enableFileArchive;
        private FileArchiveProperties fileArchiveProperties;

        public Boolean getEnableFileArchive() {
            return enableFileArchive;
        }

        public void setEnableFileArchive(Boolean enableFileArchive) {
            this.enableFileArchive = enableFileArchive;
        }

        public FileArchiveProperties getfileArchiveProperties() {
            return fileArchiveProperties;
        }

        public void setFileArchiveProperties(FileArchiveProperties fileArchiveProperties) {
            this.fileArchiveProperties = fileArchiveProperties;
        }

        /**
         * Base path, behaviour string and a flag for files with error records; all three are
         * nullable and unchecked.
         */
        public static class FileArchiveProperties {

            /**
             * Stored as given; no joining with other paths happens here.
             */
            private String archiveBasePath;
            /**
             * Free string; no allowed values are enforced here.
             */
            private String archiveBehaviour;
            private Boolean archiveFilesWithErrorRecords;

            public String getArchiveBasePath() {
                return archiveBasePath;
            }

            public void setArchiveBasePath(String archiveBasePath) {
                this.archiveBasePath = archiveBasePath;
            }

            public String getArchiveBehaviour() {
                return archiveBehaviour;
            }

            public void setArchiveBehaviour(String archiveBehaviour) {
                this.archiveBehaviour = archiveBehaviour;
            }

            public Boolean getArchiveFilesWithErrorRecords() {
                return archiveFilesWithErrorRecords;
            }

            public void setArchiveFilesWithErrorRecords(Boolean archiveFilesWithErrorRecords) {
                this.archiveFilesWithErrorRecords = archiveFilesWithErrorRecords;
            }
        }
    }

    /**
     * Cloud access settings: a cloud type and access type plus several credential fields side by
     * side. The class does not link any credential field to a particular cloudType, so which
     * fields are filled is up to the caller.
     */
    public static class CloudSettings {

        private String cloudType;
        private String accessType;
        private String accessId;
        /**
         * secretKey and accountKey are held as plain strings and returned unchanged by their
         * getters.
         */
        private String secretKey;
        private String accountName;
        private String accountKey;
        private String container;
        /**
         * A path string only; this class does not read the file it names.
         */
        private String gcsJsonKeyPath;
        /**
         * Boxed flag; null is possible and differs from false.
         */
        private Boolean supportGovCloud;

        public String getCloudType() {
            return cloudType;
        }

        public void setCloudType(String cloudType) {
            this.cloudType = cloudType;
        }

        public String getAccessType() {
            return accessType;
        }

        public void setAccessType(String accessType) {
            this.accessType = accessType;
        }

        public String getAccessId() {
            return accessId;
        }

        public void setAccessId(String accessId) {
            this.accessId = accessId;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public void setSecretKey(String secretKey) {
            this.secretKey = secretKey;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public String getAccountKey() {
            return accountKey;
        }

        public void setAccountKey(String accountKey) {
            this.accountKey = accountKey;
        }

        public String getContainer() {
            return container;
        }

        public void setContainer(String container) {
            this.container = container;
        }

        public String getGcsJsonKeyPath() {
            return gcsJsonKeyPath;
        }

        public void setGcsJsonKeyPath(String gcsJsonKeyPath) {
            this.gcsJsonKeyPath = gcsJsonKeyPath;
        }

        public Boolean getSupportGovCloud() {
            return supportGovCloud;
        }

        public void setSupportGovCloud(Boolean supportGovCloud) {
            this.supportGovCloud = supportGovCloud;
        }
    }

    /** Flags of the log-based CDC temporary table. */
    public static class Configuration {

        /**
         * Both flags are primitive and read false on a new instance. They are set independently,
         * with no check tying the lock flag to the created flag.
         */
        private boolean logBasedTmpTableCreated;
        private boolean lockTmpTableCreation;

        public boolean getLogBasedTmpTableCreated() {
            return logBasedTmpTableCreated;
        }

        public void setLogBasedTmpTableCreated(boolean logBasedTmpTableCreated) {
            this.logBasedTmpTableCreated = logBasedTmpTableCreated;
        }

        public boolean getLockTmpTableCreation() {
            return lockTmpTableCreation;
        }

        public void setLockTmpTableCreation(boolean lockTmpTableCreation) {
            this.lockTmpTableCreation = lockTmpTableCreation;
        }
    }

    /** The environment the source runs in: its id (see the environments collection) and cloud platform. */
    public static class Environment {

        /**
         * Both fields start null, and platform is a free string.
         */
        private String id;
        private String platform;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }
}
