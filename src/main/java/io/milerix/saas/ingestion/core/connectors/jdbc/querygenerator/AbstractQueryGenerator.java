/*
 * Base for the query builders of JDBC sources: it holds the table, the source, the identifier
 * quote character and the catalog separator, and it builds the quoted select-list, while
 * subclasses supply the SQL for each kind of load, crawl, count and bound lookup.
 * addLBToLoadTimeQuery joins the two, adding a lower-bound WHERE clause through the subclass's
 * addLowerBound and then the subclass's subset filter.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator;

import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.QueryUtils;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractQueryGenerator {

    protected Table tableDetails;
    protected Source source;
    protected Character quoteChar;

    protected String catalogSeparator;

    protected final Character doubleQuote = '"';


    public AbstractQueryGenerator(Table tableDetails, Source source) {
        this.tableDetails = tableDetails;
        this.source = source;
        // The first character of the source's quoted identifier is used, and a double quote when
        // the source sets none.
        this.quoteChar = (source.getQuotedIdentifier() != null) ? source.getQuotedIdentifier().charAt(0) : doubleQuote;
        this.catalogSeparator = source.getCatalogSeparator();
    }


    public String getColumnsForQuery(Character quoteChar, List<Column> columns) {
        List<String> cols = new ArrayList<>();
        for (Column col : columns) {
            if(SchemaUtils.shouldAddColumn(col)) {
                String column = getColumnAddStatement(quoteChar , col);
                if(StringUtils.isNotEmpty(column)){
                    cols.add(column);
                }
            }
        }
        // Entries are joined with " , ", so an empty column list gives an empty string.
        return String.join(" , ", cols);
    }

    public String getColumnAddStatement(Character quoteChar, Column col) {
       // With quote character '"', source name cust_id and column name CUST_ID this gives
       // "cust_id" as "CUST_ID", mapping the source column to its target name.
       return new StringBuilder().append(quoteChar).append(col.getColumnNameAtSource()).append(quoteChar).append(" as ").append(quoteChar).append(col.getColumnName()).append(quoteChar).toString();
    }

    /**
     * Here the table argument is ignored and the call goes to the two-argument overload.
     */
    public String getColumnsForQuery(Character quoteChar, List<Column> columns, Table table) {
        return getColumnsForQuery(quoteChar, columns);
    }


    public abstract String getFullLoadQuery(String upperBound);

    public abstract String getCDCQuery(String upperBound);

    public abstract String getChunkLoadQuery(List<Segment> segments, Segment segment, String upperBound);

    public abstract String getMinMaxQuery(String innerQuery);

    public abstract String getUpperBound(String lastIngestedCDCValue);

    public abstract String getRowCountQuery();

    public abstract String getSampleDataQuery(Integer numberOfRows);

    public abstract String getSampleDataQueryWithTBName(String catalogName ,String schemaName, String tableName, Integer maxNumOfRows, Source source);

    public abstract String getSubsetCrawlQuery();

    public abstract String getChunkQuery(Table table);

    public abstract String getSchemaCrawlQuery();

    public String getCustomMinMaxQuery(String query) {
        // Returns null in this class unless a subclass overrides it.
        return null;
    }

    public abstract String getCurrentTimestampFromDBQuery();

    protected abstract boolean addLowerBound(String waterMarkColumn, String lowerBound, Integer sqlTypeOfWaterMarkColumn,
                        StringBuilder query);

    /**
     * Adds nothing when lowerBound is null or empty. Otherwise it appends " where " and the
     * condition, so the query passed in must not already contain a WHERE clause.
     */
    protected void addLBToLoadTimeQuery(String waterMarkColumn, StringBuilder query, String lowerBound) {
        if (StringUtils.isNotEmpty(lowerBound)) {
            StringBuilder whereClause = new StringBuilder();
            // The watermark column's SQL type is looked up in tableDetails, so the table must
            // carry its column list before this is called.
            Integer sqlTypeOfWaterMarkColumn = QueryUtils.getSQLType(waterMarkColumn, tableDetails.getColumns());
            addLowerBound(waterMarkColumn, lowerBound, sqlTypeOfWaterMarkColumn, whereClause);
            query.append(" where ").append(whereClause);
            String subsetQuery = getSubsetCrawlQuery();
            if (StringUtils.isNotEmpty(subsetQuery)) {
                // The subset filter is wrapped in parentheses so that any OR inside it cannot
                // escape the AND with the lower bound.
                query.append(" and (").append(subsetQuery).append(" )");
            }
        }
    }

    public void setQuoteChar(char quoteChar) {
    }
}
