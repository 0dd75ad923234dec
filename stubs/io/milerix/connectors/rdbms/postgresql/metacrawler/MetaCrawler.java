// Stand-in for the PostgreSQL connector's meta crawler: the core's JDBC meta crawler plus the sample data it leaves to connectors.
package io.milerix.connectors.rdbms.postgresql.metacrawler;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.connectors.jdbc.metacrawler.AbstractJDBCMetaCrawler;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.json.simple.JSONObject;

public class MetaCrawler extends AbstractJDBCMetaCrawler {

    private RunTimeContext context;

    public MetaCrawler(Job job, Source source) {
        super(job, source);
    }

    @Override
    protected Boolean runMetaCrawl(RunTimeContext runTimeContextOnCluster, JSONObject crawlOptionsFromParams) {
        context = runTimeContextOnCluster;
        return super.runMetaCrawl(runTimeContextOnCluster, crawlOptionsFromParams);
    }

    /**
     * Writes the sample rows of each crawled table where InteractiveSampleDataGenerator writes them.
     */
    @Override
    protected void generateSampleData() {
        for (Table crawled : tablesCorrespondToJob) {
            Table table = new TableDAOImpl().getTable(crawled.getId());
            JSONObject sampleData = ClassResolverFactory.getClassResolver(source, false)
                    .getSampleDataCrawler(table, SAMPLE_DATA_ROW_COUNT_DEFAULT).generateSampleData(context, null);
            context.dataLake().fs().write(IWSaasPathUtil.getSampleDataTargetFilePath(table.getTargetBasePath(), table.getTableName(), table.getId()),
                    sampleData.toString());
        }
    }
}
