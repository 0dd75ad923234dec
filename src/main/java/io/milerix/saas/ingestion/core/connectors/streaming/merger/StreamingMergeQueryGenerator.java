/*
 * Builds the Spark SQL query that a streaming merge reads its changed rows with. The query selects
 * every column from the table's target schema and table, each name quoted with backticks. When the
 * table has a last merged watermark, a filter on ziw_target_timestamp is added, using a comparator
 * read per table from configuration. Any failure while building the query surfaces as an
 * IWException from getCDCQuery.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.merger;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StreamingMergeQueryGenerator {
    private static final Logger LOG = Logger.getLogger(StreamingMergeQueryGenerator.class);
    private static final Character QUOTE_CHAR = '`';
    /**
     * Supplies the target names, the last merged watermark and the id used for the per-table
     * comparator setting.
     */
    Table tableDetails;

    public StreamingMergeQueryGenerator(Table tableDetails) {
        this.tableDetails = tableDetails;
    }

    public String getCDCQuery() {
        try {
            String lowerBound = tableDetails.getLastMergedWatermark();
            LOG.info(lowerBound);
            String crawlQuery = getCrawlQuery(lowerBound);
            LOG.info("Generated CDC query " + " for table " + tableDetails.getTableNameAtSource()
                    + " : " + crawlQuery);
            return crawlQuery;
        } catch (Exception e) {
            LOG.error(e);
            // Every exception from building the query is wrapped, so callers see only IWException.
            throw new IWException("Error while generating cdc query", e);
        }
    }




    /**
     * add lower bound to where clause for delta crawl queries
     * @param waterMarkColumn
     * @param lowerBound
     * @param sqlTypeOfWaterMarkColumn
     * @param whereClause
     * @return
     */
    protected boolean addLowerBound(String waterMarkColumn, String lowerBound, Integer sqlTypeOfWaterMarkColumn,
                                    StringBuilder whereClause) {
        // A null or empty bound leaves the builder untouched and returns false, so the caller adds
        // no filter.
        if(StringUtils.isEmpty(lowerBound)) return false;
        // The comparator defaults to ">=" unless configured for this table id, so rows exactly at
        // the last watermark are read again by default.
        String comparator = ConfigServiceFactory.getConfigService().getString("cdc_comparator_key", ">=",
                ConfigType.ENTITY, "table", tableDetails.getId());
        // With the default comparator and a TIMESTAMP column this appends `col` >=
        // TIMESTAMP('<value>').
        whereClause.append(QUOTE_CHAR).append(waterMarkColumn).append(QUOTE_CHAR).append(" ").append(comparator)
                .append(" ");
        whereClause.append(getValueForBoundFromString(lowerBound, sqlTypeOfWaterMarkColumn));
        return true;
    }





    /**
     * return waterMarkClause of type watermarkColumn >= lowerbound if last merged watermark is present in table else returns null
     * for ex `ziw_target_timestamp` >= TIMESTAMP('2020-02-10 12:49:03.0')
     *
     * @param lowerBound
     * @return
     */
    private String getWaterMarkClauseIfWaterMarkExists(String lowerBound) {
        // A null or empty bound returns null, which getCrawlQuery treats as no filter.
        if(null != lowerBound && !lowerBound.isEmpty()) {
            StringBuilder waterMarkClause = new StringBuilder();
            String lowerBoundColumnName = "ziw_target_timestamp";
            Integer sqlTypeOfLowerBoundColumn = Types.TIMESTAMP;
            // The return value is ignored because the bound was already checked as non-empty
            // above.
            addLowerBound(lowerBoundColumnName, lowerBound, sqlTypeOfLowerBoundColumn, waterMarkClause);
            return waterMarkClause.toString();
        } else
            return null;
    }

    private String getCrawlQuery(String lowerBoundTimeStamp) {
        final StringBuilder query = new StringBuilder();
        // Produces select * from `schema`.`table`, using the target names from the table
        // configuration.
        query.append("select").append(" ").append("*").append(" ").append("from").append(" ")
                .append(QUOTE_CHAR).append(tableDetails.getConfiguration().getTargetSchemaName()).append(QUOTE_CHAR)
                .append(".").append(QUOTE_CHAR).append(tableDetails.getConfiguration().getTargetTableName())
                .append(QUOTE_CHAR);

        String waterMarkClause = getWaterMarkClauseIfWaterMarkExists(lowerBoundTimeStamp);
        // Do lower bound watermark if present.
        if (null != waterMarkClause && StringUtils.isNotEmpty(waterMarkClause)) {
            query.append(" where ").append(waterMarkClause);
        }

        LOG.info("Inner Query for table : " + tableDetails.getTableName() + " is : " + query.toString());
        return query.toString();
    }




    private String getValueForBoundFromString(String value, Integer sqlType) {
        // DATE bounds become cast('v' as date), TIMESTAMP bounds become TIMESTAMP('v'), and any
        // other type is inserted unchanged and unquoted.
        if (sqlType ==  Types.DATE) {
            return new StringBuilder("cast(").append("'").append(value).append("'").append(" as date)").toString();
        } else if (sqlType ==  Types.TIMESTAMP) {
            return new StringBuilder("TIMESTAMP(").append("'").append(value).append("'").append(")").toString();
        }
        return value;
    }
}
