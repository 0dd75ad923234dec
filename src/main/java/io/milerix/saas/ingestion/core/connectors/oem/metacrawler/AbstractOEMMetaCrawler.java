/*
 * A metadata crawler that extends the JDBC metadata crawler and changes two things: it opens
 * connections through the same ConnectorUtils helper as the crawler, and it gives tables without a
 * select clause a default template. The template has the form "select ${columnList} from <quoted
 * table name>". AbstractOEMQueryGenerator.format later fills the ${columnList} placeholder with a
 * column list, a count or a max expression.
 */
package io.milerix.saas.ingestion.core.connectors.oem.metacrawler;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.IWDefaultConfigurations;
import io.milerix.saas.ingestion.core.connectors.jdbc.metacrawler.AbstractJDBCMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.utils.ConnectorUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

public class AbstractOEMMetaCrawler extends AbstractJDBCMetaCrawler {
    public AbstractOEMMetaCrawler(Job job, Source source) {
        super(job, source);
    }

    public AbstractOEMMetaCrawler(Job job, Source source, Table table) {
        super(job, source, table);
    }

    @Override
    protected void addConnectorSpecificConfig(Table table) {
        addSelectClause(table);
    }

    /**
     * Runs only when the table has no select clause, so a clause the user set is never
     * overwritten.
     */
    private void addSelectClause(Table table) {
        if(StringUtils.isEmpty(table.getConfiguration().getSelectClause())) {
            String quoteCharSourceLevel = ConfigServiceFactory.getConfigService().getString("oem_quote_character", IWDefaultConfigurations.OEM_QUOTE_CHARACTER_DEFAULT, ConfigType.ENTITY, "source", source.getId());
            // The quote character comes from the per-source "oem_quote_character" setting, with a
            // default constant as fallback, and only the first character of the value is used.
            Character quotedIdentifier = quoteCharSourceLevel.charAt(0);

            StringBuilder selectClause = new StringBuilder("select ${columnList} from ");
            // The table name is quoted with that character, and its parts are joined with ".".
            selectClause.append(CrawlHelper.getUniqueSourceTableName(table, quotedIdentifier, "."));
            table.getConfiguration().setSelectClause(selectClause.toString());
        }
    }

    @Override
    public Connection getConnectionForDatabase(Source source) {
        return ConnectorUtils.getConnectionUsingCDataDriver(source);
    }
}
