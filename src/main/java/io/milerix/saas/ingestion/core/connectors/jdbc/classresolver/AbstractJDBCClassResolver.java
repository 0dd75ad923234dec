/*
 * Binds the JDBC connector to its components for each stage of ingestion. Each getter builds a new
 * instance on every call, and none keeps state in the resolver. The crawlers receive the job,
 * table, source or arguments they are given; the test-connection, chunk, browser and preview
 * components take none. The one exception is the query generator, which this class does not
 * supply.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.classresolver;

import io.milerix.saas.ingestion.core.connectors.jdbc.browsesource.AbstractJDBCSourceBrowser;
import io.milerix.saas.ingestion.core.connectors.jdbc.chunkload.JDBCChunkService;
import io.milerix.saas.ingestion.core.connectors.jdbc.crawler.AbstractJDBCCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.datacrawler.AbstractJDBCDataCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.metacrawler.AbstractJDBCMetaCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.previewandschema.AbstractJDBCPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.sampledata.AbstractJDBCSampleDataCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.sourcecrawler.AbstractJDBCSourceCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.testconnection.AbstractJDBCTestConnection;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.browsesource.AbstractSourceBrowser;
import io.milerix.saas.ingestion.core.job.ingest.chunkload.AbstractChunkService;
import io.milerix.saas.ingestion.core.job.ingest.controller.classresolver.AbstractClassResolver;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.AbstractCrawler;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.AbstractSourceCrawler;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.metadata.AbstractMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.previewandschema.AbstractPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.testconnection.AbstractTestConnection;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

public class AbstractJDBCClassResolver extends AbstractClassResolver {



    @Override
    public AbstractCrawler getCrawler(JobArguments jobArguments) {
        return new AbstractJDBCCrawler(jobArguments);
    }

    /**
     * Always throws here. AbstractJDBCCrawler asks ClassResolverFactory for a generator, so its
     * query, split and meta-crawl paths work only when the resolver returned for the source
     * overrides this method.
     */
    @Override
    public AbstractQueryGenerator getQueryGenerator(Table table, Source source) {
        throw new RuntimeException("Query generator is not implemented by the connector");
    }

    @Override
    public AbstractMetaCrawler getMetaCrawler(Job job, Source sourceFromMetaDB) {
        return new AbstractJDBCMetaCrawler(job, sourceFromMetaDB);
    }

    @Override
    public AbstractSourceCrawler getSourceCrawler(Job job) {
        return new AbstractJDBCSourceCrawler(job);
    }

    @Override
    public AbstractSampleDataCrawler getSampleDataCrawler(Table table, Integer noOfRows) {
        return new AbstractJDBCSampleDataCrawler(table, noOfRows);
    }

    @Override
    public AbstractDataCrawler getDataCrawler(JobArguments jobArguments) {
        return new AbstractJDBCDataCrawler(jobArguments);
    }

    @Override
    public AbstractTestConnection getTestConnection() {
        return new AbstractJDBCTestConnection();
    }

    /**
     * The source is ignored; every JDBC source shares the same chunk service, which looks the
     * source up again from the table.
     */
    @Override
    public AbstractChunkService getChunkService(Source source) {
        return new JDBCChunkService();
    }

    /**
     * As with the chunk service, the source argument does not affect which browser is returned.
     */
    @Override
    public AbstractSourceBrowser getSourceBrowser(Source source) {
        return new AbstractJDBCSourceBrowser();
    }

    @Override
    public AbstractPreviewAndSchemaGenerator getPreviewAndSchemaGenerator() {
        return new AbstractJDBCPreviewAndSchemaGenerator();
    }
}
