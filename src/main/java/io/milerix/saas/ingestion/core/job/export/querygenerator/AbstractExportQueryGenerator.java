/*
 * Builds the Spark SQL select for exporting a stored table. getExportQuery picks the merged or the
 * plain target table and calls getExportInnerQueryForTable. That method selects each kept column
 * as its source name aliased to its column name, with every identifier in backticks. For sync
 * modes other than overwrite that have a watermark column, getWhereClause and addLowerBound add a
 * filter comparing the watermark to the last exported value. getSubsetCrawlQuery returns null
 * here, so no subset condition is added unless a subclass overrides it.
 */
package io.milerix.saas.ingestion.core.job.export.querygenerator;

import io.milerix.data.connector.target.SyncMode;
import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.QueryUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AbstractExportQueryGenerator {

    public static final Logger LOG = Logger.getLogger(AbstractExportQueryGenerator.class);
    protected Table tableDetails;
    protected Character quoteChar;
    /**
     * The backtick is the quote used for every identifier in the query built here.
     */
    protected Character exportQuoteChar;

    protected AbstractExportQueryGenerator(Table tableDetails) {
        this.tableDetails = tableDetails;
        this.quoteChar = '"';
        this.exportQuoteChar = '`';
    }

    /**
     * Appends `column` comparator bound. DATE and TIMESTAMP values go inside single quotes, and
     * every other type is appended raw; for example, an INTEGER column id with bound "500" gives
     * `id` > 500. An empty or null bound leaves the builder untouched and returns false. A null
     * SQL type throws NullPointerException, but only when the bound is non-empty.
     */
    protected boolean addLowerBound(String waterMarkColumn, String lowerBound, Integer sqlTypeOfWaterMarkColumn,
                                    StringBuilder whereClause) {

        // Looked up per table id with ">" as the default, which leaves out rows equal to the
        // previous maximum; the config can give another operator.
        String comparator = ConfigServiceFactory.getConfigService().getString("export_cdc_comparator_key", ">", ConfigType.ENTITY, "table", tableDetails.getId());

        if (StringUtils.isNotEmpty(lowerBound)) {
            whereClause.append(exportQuoteChar).append(waterMarkColumn).append(exportQuoteChar).append(" ").
                    append(comparator).append(" ");
            switch (sqlTypeOfWaterMarkColumn) {
                case Types.DATE:
                case Types.TIMESTAMP:
                    whereClause.append("'").append(lowerBound).append("'");
                    break;
                default:
                    whereClause.append(lowerBound);
                    break;
            }
            return true;
        }
        return false;
    }

    public String getExportQuery() {
        try {
            // get list of columns

            List<Column> columns = tableDetails.getExportConfiguration().getColumns();
            String lowerBound = tableDetails.getLastExportedWatermark();
            // The stored sync type must name a SyncMode constant after upper-casing, or valueOf
            // throws.
            SyncMode syncMode = Enum.valueOf(SyncMode.class, tableDetails.getExportConfiguration().getSyncType().toUpperCase());
            String baseTableName;
            // The schema is the same either way; only the table name switches between merged and
            // plain.
            if (tableDetails.getExportConfiguration().getTargetConfiguration().getShouldReadFromMergedTable()) {
                baseTableName = tableDetails.getConfiguration().getMergedTargetTableName();
            } else {
                baseTableName = tableDetails.getConfiguration().getTargetTableName();
            }
            String innerQuery = "";
            // The two calls differ only in that an empty watermark is passed as null.
            if (StringUtils.isNotEmpty(lowerBound)) {
                innerQuery = getExportInnerQueryForTable(tableDetails.getConfiguration().getTargetSchemaName(),
                        baseTableName, tableDetails.getConfiguration().getWatermarkColumn(),
                        lowerBound, columns, syncMode);
            } else {
                innerQuery = getExportInnerQueryForTable(tableDetails.getConfiguration().getTargetSchemaName(),
                        baseTableName, tableDetails.getConfiguration().getWatermarkColumn(),
                        null, columns, syncMode);
            }
            StringBuilder query = new StringBuilder();
            query.append(innerQuery);

            LOG.info("Generated export query  for table " + tableDetails.getTableNameAtSource() + " : " + query.toString());
            return query.toString();
        } catch (Exception e){
            LOG.error(e);
            throw new RuntimeException("Error while generating export query", e);
        }
    }

    /**
     * Keeps the columns that SchemaUtils.shouldAddColumn accepts and joins their select items with
     * " , ". A column with source name A and name a gives `A` as `a`. An empty list yields an
     * empty string.
     */
    public String getColumnsForQuery(Character quoteChar, List<Column> columns) {

        List<String> cols = new ArrayList<>();
        for (Column col : columns) {
            if (SchemaUtils.shouldAddColumn(col)) {
                String column = getColumnAddStatement(quoteChar, col);
                if (StringUtils.isNotEmpty(column)) {
                    cols.add(column);
                }
            }
        }
        return String.join(" , ", cols);
    }

    public String getColumnAddStatement(Character quoteChar, Column col) {
        return quoteChar + col.getColumnNameAtSource() + quoteChar + " as " + quoteChar + col.getColumnName() + quoteChar;
    }

    private String getExportInnerQueryForTable(String schemaName, String tableName, String waterMarkColumnName, String lowerBound,
                                               List<Column> columns, SyncMode syncMode) {
        StringBuilder query = new StringBuilder();
        String cols = getColumnsForQuery(exportQuoteChar, columns);
        query.append("select").append(" ").append(cols).append(" ").append("from").append(" ").
                append(exportQuoteChar).append(schemaName).append(exportQuoteChar).append(".").
                append(exportQuoteChar).append(tableName).append(exportQuoteChar);

        // Overwrite mode, or a table with no watermark column, exports the whole table with no
        // where clause.
        if (!syncMode.equals(SyncMode.OVERWRITE) && (StringUtils.isNotEmpty(waterMarkColumnName))) {
            // If this lookup yields null, getWhereClause returns null and no filter is added.
            Column waterMarkColumn = QueryUtils.getColumn(waterMarkColumnName, columns);
            StringBuilder whereClause = getWhereClause(waterMarkColumn, null, lowerBound);
            if (whereClause != null && StringUtils.isNotEmpty(whereClause.toString())) {
                // With an empty bound, addLowerBound appends nothing, so the clause can be
                // non-empty here only through a subset query; it is then passed to
                // CrawlHelper.addFetchNullRecords before use.
                if (StringUtils.isEmpty(lowerBound)) {
                    CrawlHelper.addFetchNullRecords(waterMarkColumnName, whereClause, tableDetails, exportQuoteChar);
                }
                query.append(" where ").append(whereClause);
            }
        }
        LOG.info("Inner Query for table : " + tableDetails.getTableName() + " is : " + query.toString());
        return query.toString();
    }

    /**
     * Returns null without a watermark column. Otherwise it returns the lower-bound condition
     * ANDed with the parenthesised subset query, for example `id` > 500 and (region = 'x' ). When
     * there is no bound, it returns the subset query alone, and it returns an empty builder when
     * neither exists.
     */
    private StringBuilder getWhereClause(Column waterMarkColumn, String upperBound, String lowerBound) {
        StringBuilder whereClause = new StringBuilder();
        String subsetQuery = getSubsetCrawlQuery();
        if (null != waterMarkColumn) {
            String watermarkColumnNameAtSource = waterMarkColumn.getColumnNameAtSource();
            Integer sqlTypeOfWaterMarkColumn = waterMarkColumn.getSourceSqlType();

            addLowerBound(watermarkColumnNameAtSource, lowerBound, sqlTypeOfWaterMarkColumn, whereClause);
            if (StringUtils.isNotEmpty(whereClause.toString())) {
                if (StringUtils.isNotEmpty(subsetQuery)) {
                    whereClause.append(" and (").append(subsetQuery).append(" )");
                }
            } else {
                if (StringUtils.isNotEmpty(subsetQuery)) {
                    whereClause.append(subsetQuery);
                }
            }
            return whereClause;
        }
        return null;
    }

    /**
     * Returns null here, so getWhereClause adds no subset condition.
     */
    public String getSubsetCrawlQuery() {
        return null;
    }
}
