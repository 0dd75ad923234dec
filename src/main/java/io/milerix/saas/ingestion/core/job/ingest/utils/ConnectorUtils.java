/*
 * Opens JDBC connections for a Source from its stored connection record, turns database column
 * metadata into Column objects, and runs a connection test that reports to a job.
 * getConnectionUsingCDataDriver builds driver properties, filling OAuth settings from static
 * config when the source's parameters ask for OAuth. TestConnectionNullCheck loads the source for
 * a job, calls that method, records the outcome in the job's progress and closes the connection.
 * getColumnSchemaFromDbmd works on a connection the caller already opened. It closes only the
 * result set it creates.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.IWDefaultConfigurations;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataType;

public class ConnectorUtils {

    public static final Logger LOG = Logger.getLogger(ConnectorUtils.class);
    /**
     * The config service is fetched once, when the class loads, and shared by all static methods.
     */
    public static final ConfigService configService = ConfigServiceFactory.getConfigService();
    /**
     * Read at class load. If the key is unset, the literal given here is used.
     */
    public static final String OEM_KEY_DEFAULT_VALUE = configService.getString("oem_key_default_value", "<OEM_KEY_DEFAULT_VALUE>");

    /**
     * The stored password is decrypted before use. The connection parameters become the driver
     * Properties, with OAuth entries and the OEMKey added before JdbcUtils.getDBConnection opens
     * the connection.
     */
    public static Connection getConnectionUsingCDataDriver(Source source)
    {
        Source.Connection connection = source.getConnection();
        String jdbcURL = connection.getConnectionString();
        String driver = connection.getDriverName();
        String user = connection.getUsername();
        String password = EncryptionUtil.decryptPassword(connection.getPassword());
        String dbSchema = connection.getSchema();
        // These static proxy and timeout values are used only to build the OAuthSettingsLocation
        // string below.
        String ip = ConfigServiceFactory.getConfigService().getString("proxy_server_host", ConfigType.STATIC);
        String port = ConfigServiceFactory.getConfigService().getString("proxy_server_port", ConfigType.STATIC);
        String delegationToken = ConfigServiceFactory.getConfigService().getString("default_delegation_token", ConfigType.STATIC);
        String protocol = ConfigServiceFactory.getConfigService().getString("proxy_server_scheme", ConfigType.STATIC);
        String connectTimeoutInMillis = ConfigServiceFactory.getConfigService().getString("connect_timeout", ConfigType.STATIC);;
        String readTimeoutInMillis = ConfigServiceFactory.getConfigService().getString("read_timeout", ConfigType.STATIC);;
        // Every key from the source's connection parameters is passed on to the driver unchanged,
        // apart from the entries added below.
        Properties info = CoreHelper.getConnectionParametersAsProperties(connection.getConnectionParameters());
        // The match is case-sensitive, so only an AuthScheme of exactly "OAuth" triggers this
        // block. Values the user already supplied for OAuthSettingsLocation or InitiateOAuth are
        // kept; defaults only fill missing keys.
        if(info.containsKey("AuthScheme") && info.getProperty("AuthScheme").equals("OAuth")) {
            if(!info.containsKey("OAuthSettingsLocation")) {
                StringBuilder oAuthSettingsLocation = new StringBuilder();
                oAuthSettingsLocation.append("externalToken://");
                oAuthSettingsLocation.append("entityId="+source.getId() + ";");
                oAuthSettingsLocation.append("proxy_server_host="+ip+ ";");
                oAuthSettingsLocation.append("proxy_server_port="+port+ ";");
                oAuthSettingsLocation.append("default_delegation_token="+delegationToken+ ";");
                oAuthSettingsLocation.append("proxy_server_scheme="+protocol+";");
                oAuthSettingsLocation.append("proxy_server_connection_timeout="+connectTimeoutInMillis+";");
                oAuthSettingsLocation.append("proxy_server_read_time_out="+readTimeoutInMillis);

                info.put("OAuthSettingsLocation", oAuthSettingsLocation.toString());
            }
            if(!info.containsKey("InitiateOAuth")) {
                info.put("InitiateOAuth", "GETANDREFRESH");
            }
        }
        // OEMKey is always set here, replacing any OEMKey that came in through the connection
        // parameters.
        info.put("OEMKey", EncryptionUtil.decrypt(io.milerix.saas.ingestion.commons.utils.IWDefaultConfigurations.OEM_KEY_DEFAULT_VALUE));
        return JdbcUtils.getDBConnection(driver,jdbcURL,user, password, dbSchema,  info);
    }

    /**
     * Lists the table's columns with DatabaseMetaData.getColumns and maps each row to a Column.
     * Names with special characters or reserved words are renamed. A Spark type and a target SQL
     * type are derived, and precision and scale are clamped for listed types. Any failure is
     * logged and rethrown wrapped in IWException. The result set is closed on every path.
     */
    public static List<Column> getColumnSchemaFromDbmd(Connection conn, String dbSchema, String tableName,
                                                       Table finalTable, List<String> dataTypesWithPrecisionScale,
                                                       int defaultPrecision, int defaultScale,
                                                       List<String> keywordsToBeRenamed, Source source, String COLUMN_WILDCARD) {

        List<Column> sourceColumnList = new ArrayList<>();
        ResultSet rs = null;
        boolean signed;
        // Only a non-empty schema is trimmed. A blank schema such as "  " becomes "" and then
        // takes the no-schema branch below.
        if(StringUtils.isNotEmpty(dbSchema)){dbSchema = dbSchema.trim();}
        DatabaseMetaData dbmd = null;
        try {
            dbmd = conn.getMetaData();
            // Without a schema, catalog and schema are both null, so the lookup is not narrowed by
            // either. With a schema, it is passed as the catalog when getUseCatalogs() is true,
            // and otherwise as the schema pattern. A null getUseCatalogs() counts as false.
            if (StringUtils.isEmpty(dbSchema)) {
                rs = dbmd.getColumns(null, null, tableName, COLUMN_WILDCARD);
            } else if(source.getUseCatalogs()!=null && source.getUseCatalogs()){
                rs = dbmd.getColumns(dbSchema, null, tableName, COLUMN_WILDCARD);
            }else{
                rs = dbmd.getColumns(null, dbSchema, tableName, COLUMN_WILDCARD);
            }
            // Holds the 1-based position of the current column in result order, which is passed to
            // MetaCrawlUtils.rename.
            int columnCount = 0;
            while (rs.next()) {
                columnCount++;
                String columnNameAtSource = "";
                try {
                    columnNameAtSource = rs.getString("COLUMN_NAME");
                    String columnName = columnNameAtSource;
                    // The name is upper-cased before the keyword lookup, so keywordsToBeRenamed
                    // only matches upper-case entries.
                    if (MetaCrawlUtils.hasSpecialCharacters(columnName) || keywordsToBeRenamed.contains(columnName.toUpperCase())) {
                        columnName = MetaCrawlUtils.rename(columnName, columnCount);
                    }
                    int sourceSqlType = rs.getInt("DATA_TYPE");
                    int columnSize = rs.getInt("COLUMN_SIZE");
                    // getObject is used because getInt would return 0 for SQL NULL. This keeps a
                    // missing DECIMAL_DIGITS apart from a real scale of 0.
                    Object decimalDigitsValue = rs.getObject("DECIMAL_DIGITS");
                    String decimalDigits = decimalDigitsValue == null ? null : String.valueOf(decimalDigitsValue);
                    // Precision is COLUMN_SIZE and scale is DECIMAL_DIGITS. For example, size 10
                    // with digits 2 gives precision 10 and scale 2. Without digits, scale is 0.
                    int sourcePrecision = columnSize;
                    int sourceScale = 0;
                    if(decimalDigits!=null){sourceScale = Integer.parseInt(decimalDigits);}
                    // signed is always false when the Spark type is derived.
                    signed = false;
                    DataType sparkType = MetaCrawlUtils.getCatalystType(sourceSqlType, sourcePrecision, sourceScale, signed);
                    int targetSqlType = MetaCrawlUtils.getTargetSqlType(sparkType);
                    Column sourceColObj = new Column();
                    sourceColObj.setColumnName(columnName);
                    sourceColObj.setColumnNameAtSource(columnNameAtSource);
                    // The source SQL type is stored after getModifiedSQLType. The target SQL type
                    // comes from the derived Spark type, not from the source type.
                    sourceColObj.setSourceSqlType(MetaCrawlUtils.getModifiedSQLType(sourceSqlType));
                    sourceColObj.setSourcePrecision(sourcePrecision);
                    sourceColObj.setSourceScale(sourceScale);

                    // Target precision and scale start as the source values. They change only when
                    // the raw JDBC type code, compared as a string such as "3" for DECIMAL,
                    // appears in dataTypesWithPrecisionScale.
                    int targetScale = sourceScale;
                    int targetPrecision = sourcePrecision;
                    if(dataTypesWithPrecisionScale.contains(String.valueOf(sourceSqlType))){
                        // Valid precision is 1 to 38. For example, 0 or 40 is replaced by
                        // defaultPrecision.
                        if (targetPrecision <= 0 || targetPrecision > 38) {
                            LOG.info("Precision of " + columnNameAtSource + " is " + targetPrecision + ". Hence applying default precision to " + defaultPrecision );
                            targetPrecision = defaultPrecision;
                        }
                        // Valid scale is 0 to 38. A negative scale or one above 38 is replaced by
                        // defaultScale.
                        if(targetScale < 0 || targetScale > 38 ){
                            LOG.info("Scale of " + columnNameAtSource + " is " + targetScale + " .Hence applying default scale to " + defaultScale);
                            targetScale = defaultScale;
                        }
                        // Precision 5, scale 10 and defaultScale 6 give scale 0, since 10 > 5 and
                        // 5 < 6. With precision 8 instead, 8 < 6 is false, so scale stays 10.
                        if (targetScale > targetPrecision && targetPrecision < defaultScale) {
                            LOG.info("Target scale is greater than target precision and precision is less than default scale, hence making target scale as 0" );
                            targetScale = 0;
                        }
                    }
                    // Target precision and scale are stored as strings, while the source side
                    // keeps ints.
                    sourceColObj.setTargetPrecision(String.valueOf(targetPrecision));
                    sourceColObj.setTargetScale(String.valueOf(targetScale));
                    sourceColObj.setTargetSqlType(MetaCrawlUtils.getModifiedSQLType(targetSqlType));
                    sourceColObj.setAuditCol(false);
                    sourceColObj.setColumnSize(columnSize);
                    sourceColumnList.add(sourceColObj);
                }
                catch (Exception e)
                {
                    LOG.error("Error while fetching column " + columnNameAtSource + ": " + e);
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Error while fetching source columns for table : " + tableName);
            throw new IWException(e);
        } finally {
            // Closes the result set on success and failure. The connection stays open for the
            // caller.
            JdbcUtils.closeResultSet(rs);
        }
        return sourceColumnList;
    }

    /**
     * Returns true only when a non-null connection was obtained. On success it sets progress to
     * 100 and status to "completed". On a null connection or an exception it sets status to
     * "failed" and adds a summary line. Loading the source happens before the try, so errors there
     * reach the caller without updating the job.
     */
    public static Boolean TestConnectionNullCheck(Job job) {
        String sourceId = job.getEntityId();
        Source source = new SourceDAOImpl().getSource(sourceId);
        Connection conn = null;
        boolean status;
        try {
            LOG.info("Connecting to data source");
            // Only the URL and username are logged, not the password.
            LOG.info("dbUrl:" + source.getConnection().getConnectionString() + " dbUser:" + source.getConnection().getUsername());
            ProgressUtil.addToJobSummary(job.getId(), "Connecting to Source");
            conn = getConnectionUsingCDataDriver(source);
            if (conn != null) {
                LOG.info("Connection successful.");
                ProgressUtil.addToJobSummary(job.getId(), "Connection successful.");
                status=true;
                ProgressUtil.updateProgress(job.getId(), 100.0);
                ProgressUtil.updateStatus(job.getId(), "completed");
            } else {
                status=false;
                LOG.info("Connection is not successful.");
                ProgressUtil.updateStatus(job.getId(), "failed");
                ProgressUtil.addToJobSummary(job.getId(), "Connection is not successful.");
            }

        }  catch (Exception e) {
            status=false;
            LOG.info("Connection is not successful.");
            ProgressUtil.updateStatus(job.getId(), "failed");
            // The exception message is appended directly after the text, with no separator.
            ProgressUtil.addToJobSummary(job.getId(), "Connection is not successful."+e.getMessage());
            LOG.error("Failed with exception", e);
        } finally {
            // Runs on every path, including when conn is still null.
            JdbcUtils.closeConnection(conn);
        }
        return status;
    }
}
