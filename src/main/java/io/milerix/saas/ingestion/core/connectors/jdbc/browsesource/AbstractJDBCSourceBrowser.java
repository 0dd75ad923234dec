/*
 * Lists the tables, views and other object types a JDBC source exposes, and records each one as a
 * row in the source_tables store. The entry method opens a connection, reads its DatabaseMetaData
 * and loads the set of already crawled tables. It then picks one of three walks: a regex filter,
 * exact JDBC name-pattern filters, or no filter. Each walk calls insertTables for every catalog or
 * schema it keeps, and all of them append to one shared JSONArray. That array is flushed in
 * batches during the walk, and the remainder is flushed at the end before the snapshot info is
 * updated.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.browsesource;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceFactory;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.browsesource.AbstractSourceBrowser;
import io.milerix.saas.ingestion.dao.impl.BrowseSourceTableDAOImpl;
import io.milerix.saas.ingestion.pojo.BrowseSourceTable;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractJDBCSourceBrowser extends AbstractSourceBrowser {
    public static final Logger LOG = Logger.getLogger(AbstractJDBCSourceBrowser.class);
    protected static Source.Connection connection;
    /**
     * JDBC name pattern that matches any name. It is passed to getTables so that table narrowing
     * is left to the regex filter or done not at all.
     */
    public static final String WILDCARD = "%";
    /**
     * Separator used to split the configured object types and the exact schema and table filter
     * lists.
     */
    public static final String COMMA = ",";
    public static int tableCount = 0;

    private SparkSession sparkSession;
    public SparkSession getSparkSession() {
        return this.sparkSession;
    }

    public void setSparkSession(SparkSession sparkSession) {
        this.sparkSession = sparkSession;
    }

    /**
     * Ignores the runtime context and does the same work as the source-only overload.
     */
    @Override
    public Boolean getAllSourceTables(RunTimeContext runTimeContextOnCluster, Source source) {
        return getAllSourceTables(source);
    }

    @Override
    public Boolean getAllSourceTables(Source source) {
        Connection conn = null;
        try {
            MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
            conn = getConnectionToDataStore(source);
            DatabaseMetaData dbMetaData = conn.getMetaData();

            JSONArray insertArray = new JSONArray();
            // Object types are read per source from the entity config and passed as the types
            // argument of getTables. With the default, the list becomes TABLE, VIEW and SYNONYM.
            String[] supportedDbObjectTypes = ConfigServiceFactory.getConfigService().getString(
                    "database_object_types", "TABLE,VIEW,SYNONYM", ConfigType.ENTITY, "source", source.getId()).split(COMMA);
            Boolean useRegexFilter = ConfigServiceFactory.getConfigService().getBoolean(
                    "use_regex_filter_browse_source", true, ConfigType.ENTITY, "source", source.getId());

            // Starts empty so that a failed lookup leaves every browsed table marked as not yet
            // crawled, instead of failing the whole browse.
            Set<String> crawledTablesSet = new HashSet<>();
            try {
                crawledTablesSet = getCrawledTablesSet(metaDBService, source);
            } catch (Exception e) {
                LOG.info("failed to get crawled table list");
            }

            if (source.getFilterTablesProperties() != null && source.getFilterTablesProperties().getFilterEnabled()) {
                LOG.info("Filter table properties.isFilterEnabled: " + source.getFilterTablesProperties().getFilterEnabled());
                LOG.info("use_regex_filter_browse_source: " + useRegexFilter);
                // Regex mode is the default. It matches names on the client side, whereas database
                // mode passes the filters to the driver as JDBC name patterns.
                if(useRegexFilter)
                    fetchTablesWithRegexFilter(source, metaDBService, dbMetaData, insertArray, supportedDbObjectTypes, crawledTablesSet);
                else
                    fetchTablesWithDatabaseFilter(source, metaDBService, dbMetaData, insertArray, supportedDbObjectTypes, crawledTablesSet);
            } else {
                LOG.info("Filter is not enabled, fetching all tables from all catalog/schemas");
                fetchAllTables(source, metaDBService, dbMetaData, insertArray, supportedDbObjectTypes, crawledTablesSet);
            }

            // Sends whatever is left below the batch size after the walk ends. Skipping the call
            // when the array is empty avoids an empty bulk insert.
            if (!insertArray.isEmpty()) {
                metaDBService.bulkInsert("source_tables", insertArray);
                insertArray.clear();
            }

            // Runs only after all rows have been written, so a failure while browsing leaves the
            // snapshot info untouched.
            updateSnapshotInfo(source);
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            throw new IWException(e);
        } finally {
            JdbcUtils.closeConnection(conn);
        }

        return true;
    }

    /**
     * Each comma-separated schema filter is paired with each table filter, and each pair becomes
     * its own getTables call. For example, 2 schema entries and 3 table entries give 6 calls for
     * every matching catalog.
     */
    private void fetchTablesWithDatabaseFilter(Source source, MetaDBService metaDBService, DatabaseMetaData dbMetaData, JSONArray insertArray, String[] supportedDbObjectTypes, Set<String> crawledTablesSet) throws SQLException {
        // exact filters
        Source.FilterTablesProperties filterTablesProperties = source.getFilterTablesProperties();
        String catalogFilters = filterTablesProperties.getCatalogsFilter();
        catalogFilters = getRegexFromFilter(catalogFilters);
        // Entries are trimmed when they are used, so spaces after commas are ignored. Inside each
        // entry, % and _ keep their JDBC pattern meaning.
        String[] schemaFilters = filterTablesProperties.getSchemasFilter().split(COMMA);
        String[] tableFilters = filterTablesProperties.getTablesFilter().split(COMMA);

        // The catalog result set is opened before the catalog term is checked, and it is closed at
        // the end on both paths.
        ResultSet catalogsRst = dbMetaData.getCatalogs();
        // An empty catalog term means the driver has no catalogs. In that case the catalog filter
        // is not applied, and tables are looked up with a null catalog.
        if (!dbMetaData.getCatalogTerm().isEmpty()) {
            // we have getCatalog. Store the table in that get catalog

            while (catalogsRst.next()) {
                String catalogName = catalogsRst.getString("TABLE_CAT");

                // Catalog filter checking
                if (Pattern.matches(catalogFilters, catalogName.toLowerCase())) {
                    for (String schemaFilter : schemaFilters) {
                        for (String tableFilter : tableFilters) {
                            insertTables(
                                    metaDBService, crawledTablesSet, source, catalogName, schemaFilter.trim(),
                                    tableFilter.trim(), dbMetaData, insertArray, supportedDbObjectTypes, null);
                        }
                    }
                }
            }
        } else {
            // no catalogs, filter by schema only
            for (String schemaFilter : schemaFilters) {
                for (String tableFilter : tableFilters) {
                    insertTables(
                            metaDBService, crawledTablesSet, source, null, schemaFilter.trim(), tableFilter.trim(),
                            dbMetaData, insertArray, supportedDbObjectTypes, null);
                }
            }
        }
        catalogsRst.close();
    }

    /**
     * Catalog, schema and table filters are each turned into a regex and matched against
     * lowercased names. Catalogs and schemas are filtered here, and tables are filtered inside
     * insertTables through the tableRegexFilter argument.
     */
    private void fetchTablesWithRegexFilter(Source source, MetaDBService metaDBService, DatabaseMetaData dbMetaData, JSONArray insertArray, String[] supportedDbObjectTypes, Set<String> crawledTablesSet) throws SQLException {
        Source.FilterTablesProperties filterTablesProperties = source.getFilterTablesProperties();
        String catalogFilters = filterTablesProperties.getCatalogsFilter();
        catalogFilters = getRegexFromFilter(catalogFilters);
        String schemaFilters = filterTablesProperties.getSchemasFilter();
        schemaFilters = getRegexFromFilter(schemaFilters);
        String tableFilters = filterTablesProperties.getTablesFilter();
        tableFilters = getRegexFromFilter(tableFilters);
        LOG.info("Regex catalogFilters: " + catalogFilters);
        LOG.info("Regex schemaFilters: " + schemaFilters);
        LOG.info("Regex tableFilters: " + tableFilters);
        // These counters are used only for the log lines that report how many catalogs and schemas
        // were seen and how many were kept.
        int allCats = 0, filterCats = 0, allSchemas = 0, filterSchemas = 0;

        ResultSet catalogsRst = dbMetaData.getCatalogs();
        if (!dbMetaData.getCatalogTerm().isEmpty()) {
            // we have getCatalog. Store the table in that get catalog

            while (catalogsRst.next()) {
                allCats ++;
                String catalogName = catalogsRst.getString("TABLE_CAT");

                // Catalog filter checking
                if (Pattern.matches(catalogFilters, catalogName.toLowerCase())) {
                    filterCats ++;
                    // Schemas are walked only when the driver names a schema term and supports
                    // schemas in data manipulation. Otherwise the whole catalog is browsed with a
                    // null schema, which means getTables does not narrow by schema.
                    if (!dbMetaData.getSchemaTerm().isEmpty() && dbMetaData.supportsSchemasInDataManipulation()) {
                        // getSchemas() takes no catalog argument here, so every schema is listed
                        // again for each kept catalog. Passing catalogName to getTables is what
                        // limits the results to that catalog.
                        ResultSet schemaRst = dbMetaData.getSchemas();
                        while (schemaRst.next()) {
                            allSchemas ++;
                            String schema = schemaRst.getString("TABLE_SCHEM");
                            if (Pattern.matches(schemaFilters, schema.toLowerCase())) {
                                filterSchemas ++;
                                insertTables(
                                        metaDBService, crawledTablesSet, source, catalogName, schema,
                                        WILDCARD, dbMetaData, insertArray, supportedDbObjectTypes, tableFilters);
                            }
                        }
                        schemaRst.close();
                    } else {
                        insertTables(
                                metaDBService, crawledTablesSet, source, catalogName, null,
                                WILDCARD, dbMetaData, insertArray, supportedDbObjectTypes, tableFilters);
                    }
                }
            }
            LOG.info("allCats" + allCats);
            LOG.info("filterCats" + filterCats);
            LOG.info("allSchemas: " + allSchemas);
            LOG.info("filterSchemas: " + filterSchemas);

        } else {
            // Without catalogs, only the schema regex applies, and each matching schema is browsed
            // with a null catalog.
            ResultSet schemaRst = dbMetaData.getSchemas();
            while (schemaRst.next()) {
                allSchemas ++;
                String schema = schemaRst.getString("TABLE_SCHEM");
                if (Pattern.matches(schemaFilters, schema.toLowerCase())) {
                    filterSchemas ++;
                    insertTables(
                            metaDBService, crawledTablesSet, source, null, schema,
                            WILDCARD, dbMetaData, insertArray, supportedDbObjectTypes, tableFilters);

                }

            }
            LOG.info("allSchemas: " + allSchemas);
            LOG.info("filterSchemas" + filterSchemas);
            schemaRst.close();
        }

        catalogsRst.close();

    }

    /**
     * With no filter, each catalog is browsed with a null schema and the % table pattern when the
     * driver has catalogs. Otherwise each schema is browsed with a null catalog.
     */
    private void fetchAllTables(Source source, MetaDBService metaDBService, DatabaseMetaData dbMetaData, JSONArray insertArray, String[] supportedDbObjectTypes, Set<String> crawledTablesSet) throws SQLException {
        ResultSet catalogsRst = dbMetaData.getCatalogs();
        if (!dbMetaData.getCatalogTerm().isEmpty()) {
            // we have getCatalog. Store the table in that get catalog

            while (catalogsRst.next()) {
                String catalogName = catalogsRst.getString("TABLE_CAT");

                insertTables(
                        metaDBService, crawledTablesSet, source, catalogName, null,
                        WILDCARD, dbMetaData, insertArray, supportedDbObjectTypes, null);
            }
        } else {
            ResultSet schemaRst = dbMetaData.getSchemas();
            while (schemaRst.next()) {
                String schema = schemaRst.getString("TABLE_SCHEM");

                insertTables(
                        metaDBService, crawledTablesSet, source, null, schema, WILDCARD,
                        dbMetaData, insertArray, supportedDbObjectTypes, null);

            }
            schemaRst.close();
        }

        catalogsRst.close();
    }

    /**
     * Runs one getTables query and buffers one insert object for each row that passes the optional
     * table regex. A null tableRegexFilter keeps every row.
     */
    private static void insertTables(MetaDBService metaDBService, Set<String> crawledTablesSet, Source source, String catalog, String schema,
                                     String table, DatabaseMetaData metaData, JSONArray insertArray, String[] supportedDbObjectTypes, String tableRegexFilter) throws SQLException {
        Boolean isMetaCrawlDone = false;
        // A new DAO is created on each call. It is used only to turn the table into its JSON form
        // for the insert.
        BrowseSourceTableDAOImpl browseSourceTableDAO = new BrowseSourceTableDAOImpl();
        // Per JDBC, result columns 2, 3 and 4 are TABLE_SCHEM, TABLE_NAME and TABLE_TYPE.
        ResultSet tableres = metaData.getTables(catalog, schema, table, supportedDbObjectTypes);
        int allTables = 0, filterTables = 0;
        while (tableres.next()) {
            allTables ++;
            String tableName = tableres.getString(3);

            // Table regex filter checking
            if (tableRegexFilter != null && !Pattern.matches(tableRegexFilter, tableName.toLowerCase())) {
                continue;
            }
            filterTables ++;
            // insert the table only if it passes the filter; with no filter every table is inserted.
            String schemaName = tableres.getString(2);
            String tableType = tableres.getString(4);
            // The key is catalog_schema_table, with an empty part for any null, and it is compared
            // in lowercase. For example, catalog null, schema DBO and table Orders give
            // _dbo_orders after lowercasing.
            String tableSearchString = (catalog == null ? "" : catalog) + "_" + (schemaName == null ? "" : schemaName) + "_" + tableName;
            isMetaCrawlDone = crawledTablesSet.contains(tableSearchString.toLowerCase());
            BrowseSourceTable browseSourceTable = new BrowseSourceTable();
            browseSourceTable.setCatalogIsDatabase(source.getCatalogIsDatabase());
            browseSourceTable.setMetaCrawlDone(isMetaCrawlDone);
            // The catalog stored is the catalog argument passed in, not the catalog column of the
            // row. The schema, by contrast, comes from the row, so a null schema argument still
            // stores each table's real schema.
            browseSourceTable.setCatalogName(catalog);
            browseSourceTable.setHasCatalog(source.getHasCatalog());
            browseSourceTable.setSchemaName(schemaName);
            browseSourceTable.setSourceId(source.getId());
            browseSourceTable.setTableName(tableName);
            browseSourceTable.setTableType(tableType);
            JSONObject tableObj = browseSourceTableDAO.getBrowseSourceTableObject(browseSourceTable);
            JSONObject insertObj = new JSONObject();
            insertObj.put("insert",tableObj);
            insertArray.add(insertObj);
            // The count is taken from this browse's own insertArray, since the static tableCount is
            // shared by every browser instance and every call. A flush sends and clears insertArray
            // at exactly payloadBulkSize buffered rows; whatever is left is sent by the caller after
            // browsing ends.
            if(insertArray.size() == payloadBulkSize) {
                metaDBService.bulkInsert("source_tables", insertArray);
                insertArray.clear();
                tableCount=0;
            }
        }
        // The table logged here is the pattern passed to getTables, which is % on both regex and
        // unfiltered paths, not a single table name.
        LOG.info("catalog: " + catalog + ", schema: " + schema + ", table: " + table + ", tableRegexFilter: " + tableRegexFilter);
        LOG.info("allTables: " + allTables);
        LOG.info("filterTables: " + filterTables);
        // The result set is closed only after the loop finishes normally, because there is no
        // finally block here.
        tableres.close();
    }
}
