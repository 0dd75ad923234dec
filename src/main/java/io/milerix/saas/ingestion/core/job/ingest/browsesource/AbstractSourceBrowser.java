/*
 * Base for browsers that list a source's tables: subclasses implement both getAllSourceTables
 * variants, and this class supplies the shared steps. It builds the set of tables already stored
 * for a source and opens a JDBC connection from the source's stored connection details, with a
 * hook for extra properties. It also turns a comma-separated filter with % wildcards into a regex,
 * and marks the source's snapshot ready and saves it once browsing is done.
 */
package io.milerix.saas.ingestion.core.job.ingest.browsesource;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class AbstractSourceBrowser {

    public static final String COLLECTION_NAME = "tables";
    /**
     * Static and not set here, so it stays 0 until other code assigns it, and it is shared by all
     * browsers.
     */
    public static int payloadBulkSize ;

    public abstract Boolean getAllSourceTables(RunTimeContext runTimeContext, Source source);
    public abstract Boolean getAllSourceTables(Source source);

    public static final String WILDCARD = "%";
    public static final String COMMA = ",";
    public static final String SPACE = " ";

    public void updateSnapshotInfo(Source source){
        source.setSourceSnapshot("ready");
        source.setLastSnapshotTime(new Date());

        // when table filter properties are present, mark the data as synced with the filter
        if(source.getFilterTablesProperties()!=null)
            source.getFilterTablesProperties().setDataSyncWithFilter(true);

        SourceDAOImpl sourceDAOImpl = new SourceDAOImpl();
        sourceDAOImpl.updateSource(source);
    }


    protected Set<String> getCrawledTablesSet(MetaDBService metaDBService, Source source) throws Exception {
        Set<String> crawledTablesSet = new HashSet<>();
        JSONObject queryObj = new JSONObject();
        TableDAOImpl tableDAO = new TableDAOImpl();
                
        queryObj.put("source", DAOHelper.getMongoIdObject(source.getId()));
        JSONArray crawledTablesArray = metaDBService.find(COLLECTION_NAME, queryObj);
        for (Object tableObj : crawledTablesArray) {
            Table table = tableDAO.getTable( (JSONObject)tableObj );
            String tableName = table.getTableNameAtSource();
            String schemaName = table.getSchemaNameAtSource();
            String catalogName = table.getCatalogName();
           
            // Keys are catalog_schema_table with null parts as empty text, lowercased so case
            // differences at the source give one entry; a null catalog, schema DBO and table
            // Orders give _dbo_orders.
            String crawledTableUniqueName = ((catalogName == null) ? "" : catalogName) + "_" + ((schemaName == null) ? "" : schemaName) + "_" + tableName;

            crawledTablesSet.add(crawledTableUniqueName.toLowerCase());
        }
        return crawledTablesSet;
    }


    public Connection getConnectionToDataStore(Source source) {

        Source.Connection connection = source.getConnection();
        String jdbcURL      = connection.getConnectionString();
        String driver       = connection.getDriverName();
        String user         = connection.getUsername();
        // The stored password is decrypted just before connecting; the other fields are passed on
        // as stored.
        String password     = EncryptionUtil.decryptPassword(connection.getPassword());
        String dbSchema     = connection.getSchema();

        Properties info = CoreHelper.getConnectionParametersAsProperties(connection.getConnectionParameters());
        // Runs after the stored parameters are loaded, so a subclass can add or replace properties
        // before the connection is opened.
        addExtraConnectionProsForSource(source, info);

        return JdbcUtils.getDBConnection(
                driver,
                jdbcURL,
                user,
                password,
                dbSchema,
                info
        );


    }

    protected String getRegexFromFilter(String filters) {
        if(StringUtils.isEmpty(filters)) {
            return ".*";
        }

        // Lowercasing matches the lowercased keys from getCrawledTablesSet; for example Sales%, HR
        // becomes sales%,hr, then sales%|hr, then sales.*|hr, while empty or null input matches
        // everything.
        filters = filters.toLowerCase();
        filters = filters.replaceAll(SPACE, "");
        filters = filters.replaceAll(COMMA, "|");
        filters = filters.replaceAll(WILDCARD, ".*");

        return filters;
    }


    /**
     * Does nothing here; subclasses override it to add source-specific connection properties.
     */
    public void addExtraConnectionProsForSource(Source source, Properties info) {

    }
}
