// Stand-in for the PostgreSQL connector's query generator: PostgreSQL SQL for every AbstractQueryGenerator method.
package io.milerix.connectors.rdbms.postgresql.querygenerator;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.QueryUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.pojo.Chunks;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class QueryGenerator extends AbstractQueryGenerator {

    public QueryGenerator(Table tableDetails, Source source) {
        super(tableDetails, source);
    }

    private String table() {
        return CrawlHelper.getUniqueSourceTableName(tableDetails, quoteChar, catalogSeparator);
    }

    private String quote(String name) {
        return quoteChar + name + quoteChar;
    }

    // Bounds and chunk values arrive as text from the metadata DB; PostgreSQL casts a quoted literal to the column's type.
    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private String select(String where) {
        StringBuilder query = new StringBuilder("select ").append(getColumnsForQuery(quoteChar, tableDetails.getColumns(), tableDetails))
                .append(" from ").append(table());
        if (StringUtils.isNotEmpty(where)) {
            query.append(" where ").append(where);
        }
        return query.toString();
    }

    private String watermark() {
        return QueryUtils.getSourceColumnName(tableDetails.getConfiguration().getWatermarkColumn(), tableDetails.getColumns());
    }

    private String and(String left, String right) {
        if (StringUtils.isEmpty(left)) return right;
        if (StringUtils.isEmpty(right)) return left;
        return "(" + left + ") and (" + right + ")";
    }

    @Override
    public String getFullLoadQuery(String upperBound) {
        String where = "";
        if (StringUtils.isNotEmpty(upperBound)) {
            StringBuilder bound = new StringBuilder(quote(watermark())).append(" <= ").append(literal(upperBound));
            CrawlHelper.addFetchNullRecords(tableDetails.getConfiguration().getWatermarkColumn(), bound, tableDetails, quoteChar);
            where = bound.toString();
        }
        return select(and(where, getSubsetCrawlQuery()));
    }

    @Override
    public String getCDCQuery(String upperBound) {
        StringBuilder bound = new StringBuilder();
        addLowerBound(watermark(), tableDetails.getLastIngestedCdcValue(), null, bound);
        if (StringUtils.isNotEmpty(upperBound)) {
            bound.append(bound.length() > 0 ? " and " : "").append(quote(watermark())).append(" <= ").append(literal(upperBound));
        }
        return select(and(bound.toString(), getSubsetCrawlQuery()));
    }

    private String chunkExpression(Chunks chunk) {
        String column = quote(chunk.getChunkColumn().getName());
        return StringUtils.isNotEmpty(chunk.getDeriveFormat()) ? "to_char(" + column + ", " + literal(chunk.getDeriveFormat()) + ")" : column;
    }

    private String segmentCondition(Segment segment) {
        List<String> conditions = new ArrayList<>();
        for (Chunks chunk : segment.getChunks()) {
            conditions.add(chunk.getValue() == null ? chunkExpression(chunk) + " is null" : chunkExpression(chunk) + " = " + literal(chunk.getValue()));
        }
        return String.join(" and ", conditions);
    }

    /**
     * A null segment loads all the given segments in one query.
     */
    @Override
    public String getChunkLoadQuery(List<Segment> segments, Segment segment, String upperBound) {
        List<String> conditions = new ArrayList<>();
        for (Segment s : segment != null ? java.util.Collections.singletonList(segment) : segments) {
            conditions.add("(" + segmentCondition(s) + ")");
        }
        String where = and(String.join(" or ", conditions), getSubsetCrawlQuery());
        if (StringUtils.isNotEmpty(upperBound) && StringUtils.isNotEmpty(tableDetails.getConfiguration().getWatermarkColumn())) {
            where = and(where, quote(watermark()) + " <= " + literal(upperBound));
        }
        return select(where);
    }

    @Override
    public String getMinMaxQuery(String innerQuery) {
        String splitColumn = quote(tableDetails.getConfiguration().getSplitByKey().getSplitColumn());
        return "select min(" + splitColumn + "), max(" + splitColumn + ") from (" + innerQuery + ") " + quote(tableDetails.getTableName());
    }

    @Override
    public String getUpperBound(String lastIngestedCDCValue) {
        StringBuilder where = new StringBuilder();
        addLowerBound(watermark(), lastIngestedCDCValue, null, where);
        StringBuilder query = new StringBuilder("select max(").append(quote(watermark())).append(") from ").append(table());
        String condition = and(where.toString(), getSubsetCrawlQuery());
        if (StringUtils.isNotEmpty(condition)) {
            query.append(" where ").append(condition);
        }
        return query.toString();
    }

    @Override
    public String getRowCountQuery() {
        return "select count(*) as " + quote("tableRowCount") + " from " + table();
    }

    @Override
    public String getSampleDataQuery(Integer numberOfRows) {
        return select(null) + " limit " + numberOfRows;
    }

    @Override
    public String getSampleDataQueryWithTBName(String catalogName, String schemaName, String tableName, Integer maxNumOfRows, Source source) {
        char quote = source.getQuotedIdentifier() != null ? source.getQuotedIdentifier().charAt(0) : quoteChar;
        return "select * from " + CrawlHelper.getUniqueSourceTableName(catalogName, schemaName, tableName, quote) + " limit " + maxNumOfRows;
    }

    /**
     * The table's crawl filter conditions, when filtering is enabled; empty otherwise.
     */
    @Override
    public String getSubsetCrawlQuery() {
        Table.Configuration configuration = tableDetails.getConfiguration();
        if (configuration == null || !Boolean.TRUE.equals(configuration.getCrawlDataFilterEnabled()) || configuration.getCrawlFilterConditions() == null) {
            return "";
        }
        StringBuilder filter = new StringBuilder();
        for (Table.Configuration.CrawlFilterConditions condition : configuration.getCrawlFilterConditions()) {
            if (filter.length() > 0 && !"-".equals(condition.getCombineCondition())) {
                filter.append(" ").append(condition.getCombineCondition());
            }
            filter.append(" ").append(quote(QueryUtils.getSourceColumnName(condition.getFilterColumn(), tableDetails.getColumns())))
                    .append(" ").append(condition.getFilterOperator());
            if (!Boolean.TRUE.equals(condition.getFilterValueDisabled())) {
                filter.append(" ").append(condition.getFilterValue());
            }
        }
        return filter.toString().trim();
    }

    /**
     * One row per distinct combination of the chunk columns, with its row count in CHUNK_COUNT.
     */
    @Override
    public String getChunkQuery(Table table) {
        List<String> expressions = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        for (Table.Configuration.ChunkLoad chunkLoad : table.getConfiguration().getChunkLoads()) {
            String column = quote(chunkLoad.getChunkColumn().getColumnName());
            String expression = StringUtils.isNotEmpty(chunkLoad.getDeriveFormat()) ? "to_char(" + column + ", " + literal(chunkLoad.getDeriveFormat()) + ")" : column;
            expressions.add(expression);
            selects.add(expression + " as " + column);
        }
        String groups = String.join(", ", expressions);
        return "select " + String.join(", ", selects) + ", count(*) as " + quote("CHUNK_COUNT") + " from "
                + CrawlHelper.getUniqueSourceTableName(table, quoteChar, catalogSeparator) + " group by " + groups + " order by " + groups;
    }

    @Override
    public String getSchemaCrawlQuery() {
        return "select * from " + table() + " where 1 = 0";
    }

    @Override
    public String getCurrentTimestampFromDBQuery() {
        return "select current_timestamp";
    }

    @Override
    protected boolean addLowerBound(String waterMarkColumn, String lowerBound, Integer sqlTypeOfWaterMarkColumn, StringBuilder query) {
        if (StringUtils.isEmpty(lowerBound)) {
            return false;
        }
        String comparator = ConfigServiceFactory.getConfigService().getString("cdc_comparator_key", ">", ConfigType.ENTITY, "table", tableDetails.getId());
        query.append(quote(waterMarkColumn)).append(" ").append(comparator).append(" ").append(literal(lowerBound));
        return true;
    }

    @Override
    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }
}
