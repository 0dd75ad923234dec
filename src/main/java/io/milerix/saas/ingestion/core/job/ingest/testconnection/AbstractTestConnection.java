/*
 * Base for connector-specific connection tests. Subclasses implement the two testConnection
 * overloads and can reuse the helpers here. getConnectionToDataStore opens a JDBC connection from
 * the source's stored settings with a decrypted password. updateSourceDBinfo records catalog,
 * quoting and supported-type details from database metadata and saves the source, and
 * runBrowseSourceJob refreshes the stored list of source tables using the run-time context set
 * from outside.
 */
package io.milerix.saas.ingestion.core.job.ingest.testconnection;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceFactory;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.browsesource.InteractiveBrowseSourceJob;
import io.milerix.saas.ingestion.core.job.ingest.browsesource.AbstractSourceBrowser;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.BrowseSourceTableDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataType;

public abstract class AbstractTestConnection {

    private static final Logger LOGGER = Logger.getLogger(AbstractTestConnection.class.getName());

    /**
     * Null until setRunTimeContext is called; runBrowseSourceJob passes it on unchanged.
     */
    protected RunTimeContext runTimeContext;

    public abstract Boolean testConnection(Job job, Source source) throws Exception;
    public abstract Boolean testConnection(RunTimeContext runTimeContext, Job job, Source source) throws Exception;

    public RunTimeContext getRunTimeContext() {
        return runTimeContext;
    }

    public void setRunTimeContext(RunTimeContext runTimeContext) {
        this.runTimeContext = runTimeContext;
    }

    public Connection getConnectionToDataStore(Source source){

        Source.Connection connection = source.getConnection();

        String jdbcURL = connection.getConnectionString();
        String driver = connection.getDriverName();
        String user = connection.getUsername();
        // The stored password is encrypted and is decrypted here, just before the connection is
        // opened.
        String password = EncryptionUtil.decryptPassword(connection.getPassword());
        String dbSchema = connection.getSchema();
        Properties info = CoreHelper.getConnectionParametersAsProperties(connection.getConnectionParameters());
        addExtraConnectionProsForSource(source, info);

        return JdbcUtils.getDBConnection(driver, jdbcURL, user, password, dbSchema, info);
    }

    /**
     * Hook for subclasses to add driver-specific properties; it runs after the stored connection
     * parameters are loaded, so keys it sets replace theirs.
     */
    public void addExtraConnectionProsForSource(Source source, Properties info) {
        // do nothing
    }

    /**
     * Marks the source snapshot as running and saves it, deletes the previously browsed tables,
     * then lets the connector's browser fetch all tables again. It never returns false: on any
     * failure the snapshot is reset to blank, the trace is logged and an IWException is thrown.
     */
    public Boolean runBrowseSourceJob(Source source) {
        Boolean browseJobSuccess = false;

        InteractiveBrowseSourceJob browseSourceJob = new InteractiveBrowseSourceJob();
        try {
            MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
            BrowseSourceTableDAOImpl browseSourceTableDAO = new BrowseSourceTableDAOImpl();

            source.setSourceSnapshot("running");
            SourceDAOImpl sourceDAO = new SourceDAOImpl();
            sourceDAO.updateSource(source);

            LOGGER.info("deleting browse source tables for this source");
            // The old table list is deleted before crawling, so a failed crawl leaves the source
            // with no browsed tables.
            browseSourceTableDAO.deleteBrowseSourceTables(metaDBService, source.getId());

            AbstractSourceBrowser sourceBrowser = ClassResolverFactory.getClassResolver(source, false)
                    .getSourceBrowser(source);

            // Sets a static field shared by all source browsers to the per-source
            // bulk_payload_record_size, falling back to bulk_payload_record_size_default and then
            // to 6500 records; because it is static, the last source browsed decides it for all
            // browsers.
            AbstractSourceBrowser.payloadBulkSize = ConfigServiceFactory.getConfigService().getInteger("bulk_payload_record_size",
                    ConfigServiceFactory.getConfigService().getInteger("bulk_payload_record_size_default", 6500), ConfigType.ENTITY, "source", source.getId());
            LOGGER.info("Payload Size for Bulk insert is : " +  AbstractSourceBrowser.payloadBulkSize);

            LOGGER.info("fetching source tables for this source");
            sourceBrowser.getAllSourceTables(runTimeContext,source);

            LOGGER.info("browse source job is successful");
            browseJobSuccess = true;
        }
        catch (Exception e){
            browseSourceJob.updateSourceSnapshot(source.getId(), "blank");
            LOGGER.error(ExceptionUtils.getFullStackTrace(e));
            throw new IWException(e);
        }

        return browseJobSuccess;
    }

    public void updateSourceDBinfo(DatabaseMetaData dbmd, Source source) throws Exception{
        Boolean hasCatalog = false;
        Boolean catalogIsDatabase = false;

        // An empty catalog term means no catalogs; a term of database in any case also marks
        // catalogs as databases, so "Database" sets both flags true while "catalog" sets only
        // hasCatalog.
        if(!dbmd.getCatalogTerm().isEmpty()) {
            hasCatalog = true;
            if (dbmd.getCatalogTerm().equalsIgnoreCase("database")) {
                catalogIsDatabase = true;
            }
        }

        source.setHasCatalog(hasCatalog);
        source.setCatalogIsDatabase(catalogIsDatabase);
        source.setQuotedIdentifier(dbmd.getIdentifierQuoteString());
        source.setCatalogSeparator(dbmd.getCatalogSeparator());

        // Supported datatypes are filled only when none are stored yet, so later tests keep the
        // existing list.
        if(source.getSupportedDatatypes()==null || source.getSupportedDatatypes().isEmpty()){
            try (ResultSet rs = dbmd.getTypeInfo()) {
                List<Source.SupportedDatatype> dataTypesList = new ArrayList<>();
                while(rs.next()){
                    String typeName = rs.getString("TYPE_NAME");
                    int sqlType = rs.getInt("DATA_TYPE");
                    // Each JDBC type code is mapped to a Spark type with zero precision and scale,
                    // and that type is then mapped to the target SQL type code stored beside it.
                    DataType sparkType = MetaCrawlUtils.getCatalystType(sqlType, 0,  0, true);
                    int targetSqlType = MetaCrawlUtils.getTargetSqlType(sparkType);

                    Source.SupportedDatatype supportedDatatype = source.new SupportedDatatype();
                    supportedDatatype.setTypeName(typeName);
                    supportedDatatype.setSqlType(sqlType);
                    supportedDatatype.setTargetSqlType(targetSqlType);
                    dataTypesList.add(supportedDatatype);
                }
                source.setSupportedDatatypes(dataTypesList);
            }
        }

        // The source is saved even when only the catalog and quoting fields have changed.
        SourceDAOImpl sdi = new SourceDAOImpl();
        sdi.updateSource(source);
    }
}
