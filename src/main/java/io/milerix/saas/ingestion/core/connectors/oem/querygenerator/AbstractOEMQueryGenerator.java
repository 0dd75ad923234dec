/*
 * Builds the SQL text run against a source: full-load and CDC extraction queries, the watermark
 * upper-bound query, row-count, min/max, schema-crawl and sample-data queries. The constructor
 * fixes two inputs that every builder shares: the table's select clause template and the quote
 * character. When a template exists, each builder fills its ${columnList} placeholder through
 * format(). Otherwise the builder writes "select ... from schema.table" itself. Filter clauses are
 * put together from a watermark lower bound with a configurable comparator, an inclusive upper
 * bound, and the optional subset filter built from the table's crawl filter conditions. Chunk
 * loads and chunk queries are rejected with IWException.
 */
package io.milerix.saas.ingestion.core.connectors.oem.querygenerator;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.QueryUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AbstractOEMQueryGenerator extends AbstractQueryGenerator {
    public static final Logger LOG = Logger.getLogger(AbstractOEMQueryGenerator.class);
    Source.Connection connection;
    /**
     * The select clause template from the table configuration. It stays null when the table has no
     * configuration, and the builders then fall back to naming the table directly.
     */
    String selectClause;

    public AbstractOEMQueryGenerator(Table tableDetails, Source source) {
        super(tableDetails, source);
        this.connection = source.getConnection();
        Table.Configuration configuration = tableDetails.getConfiguration();
        if(null != configuration) {
            selectClause = configuration.getSelectClause();
        }

        // The quote character is looked up in three steps: the per-source "oem_quote_character"
        // setting, then the global "oem_quote_character_default" setting, then a double quote.
        String quoteCharSourceLevel = ConfigServiceFactory.getConfigService().getString("oem_quote_character",
                ConfigServiceFactory.getConfigService().getString("oem_quote_character_default", "\""),
                ConfigType.ENTITY, "source", source.getId());
        // Only the first character is kept. It goes into the inherited quoteChar, which every
        // builder below uses around identifiers.
        quoteChar = quoteCharSourceLevel.charAt(0);
    }

    @Override
    public String getSchemaCrawlQuery() {
        StringBuilder sb =  new StringBuilder();
        sb.append("select * from ").append(CrawlHelper.getUniqueSourceTableName(tableDetails, quoteChar, catalogSeparator));
        return sb.toString();
    }

    @Override
    public String getFullLoadQuery(String upperBound) {
        try {
            List<Column> columns = tableDetails.getColumns();
            // A full load passes a null lower bound, so the filter holds only the upper bound and
            // the subset filter. getInnerQuery also adds the fetch-null-records condition in this
            // case.
            String innerQuery = getInnerQuery(tableDetails.getSchemaNameAtSource(), tableDetails.getTableNameAtSource(),
                    tableDetails.getConfiguration().getWatermarkColumn(), upperBound,
                    null, columns);
            StringBuilder query = new StringBuilder();
            query.append(innerQuery);
            LOG.info("Generated Full load query for table " + tableDetails.getTableNameAtSource() + " : " + query.toString());
            return query.toString();
        } catch (Exception e) {
            LOG.error(e);
            // Any failure while building the query, such as missing configuration, is wrapped in
            // an IWException.
            throw new IWException("Error while generating full load query",e);
        }
    }

    @Override
    public String getCDCQuery(String upperBound) {
        try {
            // The last ingested CDC value stored on the table is the lower bound, so rows already
            // taken are filtered out by the comparator from addLowerBound.
            String lowerBound = tableDetails.getLastIngestedCdcValue();
            List<Column> columns = tableDetails.getColumns();
            String innerQuery = getInnerQuery(tableDetails.getSchemaNameAtSource(), tableDetails.getTableNameAtSource(),
                    tableDetails.getConfiguration().getWatermarkColumn(), upperBound,
                    lowerBound, columns);
            StringBuilder query = new StringBuilder();
            query.append(innerQuery);
            LOG.info("Generated CDC query for table " + tableDetails.getTableNameAtSource() + " : " + query.toString());
            return query.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while generating cdc query",e);
        }
    }

    @Override
    public String getChunkLoadQuery(List<Segment> segmentList, Segment chunk, String upperBound) {
        throw new IWException("Chunk load is not supported for OEM connectors");
    }

    @Override
    public String getMinMaxQuery(String innerQuery) {
        // The inner query becomes a derived table aliased by the quoted table name. For example,
        // split column id on table orders gives: select min("id"), max("id") from (<inner>)
        // "orders".
        String splitColumn = tableDetails.getConfiguration().getSplitByKey().getSplitColumn();
        StringBuilder query = new StringBuilder();
        query.append("select min(").append(quoteChar).append(splitColumn).append(quoteChar).append("), ");
        query.append("max(").append(quoteChar).append(splitColumn).append(quoteChar).append(") from ");
        query.append("(").append(innerQuery).append(") ").append(quoteChar).append(tableDetails.getTableName()).append(quoteChar);
        return query.toString();
    }

    @Override
    public String getUpperBound(String lastIngestedCDCValue) {
        // The configured watermark name is turned into its source column name before it is quoted.
        String waterMarkColumn = QueryUtils.getSourceColumnName(tableDetails.getConfiguration().getWatermarkColumn(), tableDetails.getColumns());
        StringBuilder query = new StringBuilder();
        String selectClauseForUpperBound = selectClause;
        // With a template, ${columnList} becomes max("col"). For example, select ${columnList}
        // from "s"."t" becomes select max("ts")  from "s"."t".
        if (selectClauseForUpperBound != null && !selectClauseForUpperBound.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            StringBuilder substitute = new StringBuilder();
            substitute.append("max(").append(quoteChar).append(waterMarkColumn).append(quoteChar).append(") ");
            values.put("columnList", substitute.toString());
            selectClauseForUpperBound = AbstractOEMQueryGenerator.format(selectClauseForUpperBound, values);
            query.append(selectClauseForUpperBound);
        } else {
            query.append("select max(").append(quoteChar).append(waterMarkColumn).append(quoteChar).append(") ").append("from ");
            // An empty schema name leaves out both the schema part and its "." separator.
            if(!tableDetails.getSchemaNameAtSource().isEmpty()) {
                query.append(quoteChar).append(tableDetails.getSchemaNameAtSource()).append(quoteChar).append(".");
            }
            query.append(quoteChar).append(tableDetails.getTableNameAtSource()).append(quoteChar);
        }

        String lowerBound = tableDetails.getLastIngestedCdcValue();
        String subsetQuery = getSubsetCrawlQuery();
        // The subset filter is added here, in parentheses, only when the caller passes no last
        // ingested value. It is joined with "and" if the text already contains " where ".
        if(StringUtils.isEmpty(lastIngestedCDCValue) && StringUtils.isNotEmpty(subsetQuery)) {
            query.append(query.toString().toLowerCase().contains(" where ") ? " and (" : " where (").append(subsetQuery).append(" )");
        }
        // The lower bound is read from the table itself, not from the method argument.
        if(StringUtils.isNotEmpty(lowerBound)) {
            StringBuilder whereClause = new StringBuilder();
            Integer sqlTypeOfWaterMarkColumn = QueryUtils.getSQLType(waterMarkColumn, tableDetails.getColumns());
            addLowerBound(waterMarkColumn, lowerBound, sqlTypeOfWaterMarkColumn, whereClause);
            // A custom select clause may bring its own WHERE; the bound is then joined with AND.
            query.append(query.toString().toLowerCase().contains(" where ") ? " and " : " where ").append(whereClause);

            if(StringUtils.isNotEmpty(subsetQuery)) {
                query.append(" and (").append(subsetQuery).append(" )");
            }
        }

        return query.toString();
    }

    /**
     * Takes a template and replaces all key references of ${key} with the value of the HashMap.
     * @param format  the template to be replaced, with keys in the form ${key} where key is
     * the name or id of the placeholder.  For example "Hello ${name}!"
     * @param values  a hash map of values for the template, with the key being the string which is
     * prefixed with $ and enclosed in {} to build the key to be replaced.
     * @return the template with all values substituted.
     */
    public static String format(String format, Map<String, Object> values) {
        // Matching runs over the original string while replacements go into the builder. Each
        // match therefore looks up its placeholder again with indexOf, because earlier
        // replacements shift positions, and it replaces the first copy still left. Repeated
        // placeholders are all replaced one by one. For example, "select ${columnList} from t"
        // with columnList set to "count(*) as tableRowCount" gives "select count(*) as
        // tableRowCount from t".
        StringBuilder formatter = new StringBuilder(format);
        Matcher matcher = Pattern.compile("\\$\\{(\\w+)}").matcher(format);

        while (matcher.find()) {
            String key = matcher.group(1);
            String formatKey = String.format("${%s}", key);
            int index = formatter.indexOf(formatKey);

            // Map values are cast to String, so callers must put only strings in the map.
            String value = (String) values.get(key);

            if (index != -1) {
                formatter.replace(index, index + formatKey.length(), value);
            }
        }

        return formatter.toString();
    }

    @Override
    public String getRowCountQuery() {
        StringBuilder sb = new StringBuilder();
        String selectClauseForRowCountQuery = selectClause;

        if (selectClauseForRowCountQuery != null && !selectClauseForRowCountQuery.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            StringBuilder substitute = new StringBuilder();
            // With a template, the column list becomes count(*) aliased as tableRowCount. The
            // result column has that name in both branches.
            substitute.append("count(*)").append(" as ").append("tableRowCount");
            values.put("columnList", substitute.toString());
            selectClauseForRowCountQuery = AbstractOEMQueryGenerator.format(selectClauseForRowCountQuery, values);
            sb.append(selectClauseForRowCountQuery);
        } else {
            sb.append("select ").append("count(*) AS ").append("tableRowCount").append(" from ");
            sb.append(CrawlHelper.getUniqueSourceTableName(tableDetails, quoteChar, catalogSeparator));
        }
        return sb.toString();
    }

    private String getInnerQuery(String schemaName, String tableName, String waterMarkColumn, String upperBound, String lowerBound,
                          List<Column> columns) {
        StringBuilder query = new StringBuilder();
        // Columns are quoted with quoteChar by the inherited getColumnsForQuery.
        String cols = getColumnsForQuery(quoteChar, columns);
        String selectClauseForInnerQuery = selectClause;

        if (selectClauseForInnerQuery != null && !selectClauseForInnerQuery.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            values.put("columnList", cols);
            selectClauseForInnerQuery = AbstractOEMQueryGenerator.format(selectClauseForInnerQuery, values);
            query.append(selectClauseForInnerQuery);
        } else {
            query.append("select").append(" ").append(cols).append(" ").append("from").append(" ");
            if(!schemaName.isEmpty()) {
                query.append(quoteChar).append(schemaName).append(quoteChar).append(".");
            }
            query.append(quoteChar).append(tableName).append(quoteChar);
        }

        StringBuilder whereClause = getWhereClause(waterMarkColumn, upperBound,  lowerBound);

        // The condition that also fetches rows with a null watermark is added only when there is
        // an upper bound and no lower bound, which is the full-load case.
        if(org.apache.commons.lang3.StringUtils.isEmpty(lowerBound) && org.apache.commons.lang3.StringUtils.isNotEmpty(upperBound)) {
            CrawlHelper.addFetchNullRecords(waterMarkColumn, whereClause, tableDetails, quoteChar);
        }

        if (selectClauseForInnerQuery != null && !selectClauseForInnerQuery.isEmpty()) {
            String selectClauseFoeInnerQueryLowerCase = selectClauseForInnerQuery.toLowerCase();
            // A WHERE already in the template is found by looking for " where " in a lowercased
            // copy. The new filter is then joined with "and" instead of opening a second WHERE.
            int sepPos = selectClauseFoeInnerQueryLowerCase.indexOf(" where ");
            if (sepPos == -1 && StringUtils.isNotEmpty(whereClause.toString())) {
                query.append(" where ").append(whereClause);
            } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(whereClause.toString()) && sepPos != -1 ) {
                query.append(" and ").append(whereClause);
            }
        } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(whereClause.toString())){
            query.append(" where ").append(whereClause);
        }
        return query.toString();
    }

    /**
     * Order of the result: the lower bound, " and ", the upper bound, then the subset filter in
     * parentheses. For example, lower 100 and upper 500 on numeric column id give "id" >= 100 and
     * "id" <= 500. With no bounds, the subset filter is returned alone without parentheses.
     */
    private StringBuilder getWhereClause(String waterMarkColumn, String upperBound, String lowerBound) {
        StringBuilder whereClause = new StringBuilder();
        String subsetQuery = getSubsetCrawlQuery();
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(waterMarkColumn)) {
            // The waterMarkColumn argument only decides whether bounds are added at all. The name
            // actually written is resolved again from the table configuration.
            waterMarkColumn = QueryUtils.getSourceColumnName(tableDetails.getConfiguration().getWatermarkColumn(), tableDetails.getColumns());
            Integer sqlTypeOfWaterMarkColumn = QueryUtils.getSQLType(waterMarkColumn, tableDetails.getColumns());
            boolean isLowerBoundAdded = addLowerBound(waterMarkColumn, lowerBound, sqlTypeOfWaterMarkColumn, whereClause);
            if(isLowerBoundAdded) {
                // The "and" goes in only when a lower bound was written, so an upper bound used
                // alone has no leading connector.
                whereClause.append(" and ");
            }
            addUpperBound(waterMarkColumn, upperBound, sqlTypeOfWaterMarkColumn, whereClause);
        }
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(whereClause.toString())) {
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(subsetQuery)) {
                whereClause.append(" and (").append(subsetQuery).append(" )");
            }
        } else if(org.apache.commons.lang3.StringUtils.isNotEmpty(subsetQuery)) {
            whereClause.append(subsetQuery);
        }
        return whereClause;
    }

    private void addUpperBound(String waterMarkColumn, String upperBound, Integer sqlTypeOfWaterMarkColumn, StringBuilder whereClause) {
        // The upper bound is inclusive (<=) and is left out when empty.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(upperBound)) {
            whereClause.append(quoteChar).append(waterMarkColumn).append(quoteChar).append(" <= ");
            addSqlTypeBasedWhereCond(upperBound, sqlTypeOfWaterMarkColumn, whereClause);
        }
    }

    @Override
    protected boolean addLowerBound(String waterMarkColumn, String lowerBound, Integer sqlTypeOfWaterMarkColumn, StringBuilder whereClause) {
        // The comparator comes from the per-table "cdc_comparator_key" setting and defaults to
        // ">=". The return value tells callers whether an "and" must follow.
        String comparator = ConfigServiceFactory.getConfigService().getString("cdc_comparator_key", ">=", ConfigType.ENTITY, "table", tableDetails.getId());
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(lowerBound)) {
            whereClause.append(quoteChar).append(waterMarkColumn).append(quoteChar).append(" ").append(comparator).append(" ");
            addSqlTypeBasedWhereCond(lowerBound, sqlTypeOfWaterMarkColumn, whereClause);
            return true;
        }
        return false;
    }

    private void addSqlTypeBasedWhereCond(String boundVal, Integer sqlTypeOfWaterMarkColumn, StringBuilder whereClause) {
        // Date and timestamp bounds are quoted as literals
        if(sqlTypeOfWaterMarkColumn == Types.TIMESTAMP || sqlTypeOfWaterMarkColumn == Types.DATE) {
            // Embedded single quotes are doubled, so the value O'X becomes 'O''X'. Values of other
            // types are written without quotes.
            whereClause.append("'").append(boundVal.replace("'", "''")).append("'");
        } else{
            whereClause.append(boundVal);
        }
    }

    @Override
    public String getSampleDataQuery(Integer numRowsSampleData) {
        StringBuilder query = new StringBuilder();

        String cols = getColumnsForQuery(quoteChar, tableDetails.getColumns());
        query.append("select ").append(cols).append(" from ");
        query.append(CrawlHelper.getUniqueSourceTableName(tableDetails, quoteChar, catalogSeparator));
        // The row cap uses LIMIT syntax after the quoted table name.
        query.append(" limit ").append(numRowsSampleData);
        return query.toString();
    }

    @Override
    public String getSampleDataQueryWithTBName(String catalogName, String schemaName, String tableName,
                                               Integer noOfSampleDataRows, Source source) {
        StringBuilder sampleDataQuery = new StringBuilder();
        sampleDataQuery.append("SELECT * FROM ");
        // This method uses the source's own quoted identifier instead of the generator's
        // quoteChar.
        sampleDataQuery.append(CrawlHelper.getUniqueSourceTableName(catalogName, schemaName, tableName, source.getQuotedIdentifier().charAt(0)))
                .append(" LIMIT ").append(noOfSampleDataRows);
        return sampleDataQuery.toString();
    }

    /**
     * Builds one condition. For column status, operator =, value 'A' and combine condition AND,
     * the result is AND "status" = 'A'. When the value is disabled, only the column and operator
     * are written. The combine condition "-" means nothing is placed before the condition.
     */
    private String constructFilterQuery(String filterColumnName, String filterOperator,
                                        boolean filterValueDisabled, String filterValue, String combineCondition) {

        StringBuilder conditionQuery = new StringBuilder();
        if (filterValueDisabled){
            conditionQuery.append(quoteChar).append(filterColumnName).append(quoteChar).append(" ").append(filterOperator);
        } else {
            conditionQuery.append(quoteChar).append(filterColumnName).append(quoteChar).append(" ").append(filterOperator)
                    .append(" ").append(filterValue);
        }

        if ("-".equalsIgnoreCase(combineCondition)) {
            return conditionQuery.toString();
        }
        return combineCondition + " " + conditionQuery.toString();
    }

    private String getCrawlFilterCondition() {
        StringBuilder filterQuery = new StringBuilder();
        List<Table.Configuration.CrawlFilterConditions> crawlFilterConditions = tableDetails.getConfiguration().getCrawlFilterConditions();
        if (crawlFilterConditions !=null) {
            // Conditions are joined in list order, each with a leading space. A null list gives an
            // empty string.
            for (Table.Configuration.CrawlFilterConditions crawlFilterCondition : crawlFilterConditions) {
                String filterColumnName = crawlFilterCondition.getFilterColumn();
                filterColumnName = QueryUtils.getSourceColumnName(filterColumnName, tableDetails.getColumns());
                String filterOperator = crawlFilterCondition.getFilterOperator();
                boolean filterValueDisabled = false;
                if (crawlFilterCondition.getFilterValueDisabled() != null) {
                    filterValueDisabled = crawlFilterCondition.getFilterValueDisabled();
                }
                String filterValue = crawlFilterCondition.getFilterValue();
                String combineCondition = crawlFilterCondition.getCombineCondition();
                // The configured filter column is mapped to its source column name first.
                filterQuery.append(" ").append(constructFilterQuery(filterColumnName, filterOperator, filterValueDisabled, filterValue, combineCondition));
            }
        }
        LOG.info("Filter Condition Query : " + filterQuery.toString());
        return filterQuery.toString();
    }

    private boolean checkForFilterCondition() {
        // Only a flag that is present and true turns filtering on. A null flag counts as off.
        if (tableDetails.getConfiguration().getCrawlDataFilterEnabled() != null
                && tableDetails.getConfiguration().getCrawlDataFilterEnabled()) {
            return tableDetails.getConfiguration().getCrawlDataFilterEnabled();
        }
        return false;
    }

    @Override
    public String getSubsetCrawlQuery() {
        // The result is empty when filtering is off or no conditions are configured, and callers
        // then add no subset clause.
        boolean isFilterEnabled = checkForFilterCondition();
        String filterCond = "";
        if(isFilterEnabled) {
            filterCond = getCrawlFilterCondition();
        }
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(filterCond)) {
            return filterCond;
        }
        return "";
    }

    @Override
    public String getChunkQuery(Table table) {
        throw new IWException("Chunk service is not supported for OEM connectors");
    }

    @Override
    public String getCurrentTimestampFromDBQuery() {
        // No timestamp query is offered, so callers receive null.
        return null;
    }

    @Override
    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }
}
