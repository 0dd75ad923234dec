/*
 * A crawler that keeps all crawling behaviour of the JDBC base crawler and changes only how a
 * database connection is opened. For each source, it hands that step to a shared ConnectorUtils
 * helper.
 */
package io.milerix.saas.ingestion.core.connectors.oem.crawler;

import io.milerix.saas.ingestion.core.connectors.jdbc.crawler.AbstractJDBCCrawler;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.ConnectorUtils;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;

public class AbstractOEMCrawler extends AbstractJDBCCrawler {

    public AbstractOEMCrawler(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    public Connection getConnectionForDatabase(Source source) {
        return ConnectorUtils.getConnectionUsingCDataDriver(source);
    }

}
