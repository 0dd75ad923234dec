/*
 * Supplies the connector components for OEM sources to the generic ingestion controller by
 * overriding the factory methods of AbstractClassResolver. OEM-specific classes handle cluster
 * crawling, query generation, metadata, sample data and connection tests. The source crawler, data
 * crawler, source browser and preview/schema generator reuse the generic JDBC implementations.
 * Every factory except getChunkService builds a new instance on each call, so callers share no
 * state through this resolver, and segment loading is not offered.
 */
package io.milerix.saas.ingestion.core.connectors.oem.classresolver;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.browsesource.AbstractJDBCSourceBrowser;
import io.milerix.saas.ingestion.core.connectors.jdbc.datacrawler.AbstractJDBCDataCrawler;
import io.milerix.saas.ingestion.core.connectors.jdbc.previewandschema.AbstractJDBCPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.sourcecrawler.AbstractJDBCSourceCrawler;
import io.milerix.saas.ingestion.core.connectors.oem.crawler.AbstractOEMCrawler;
import io.milerix.saas.ingestion.core.connectors.oem.metacrawler.AbstractOEMMetaCrawler;
import io.milerix.saas.ingestion.core.connectors.oem.querygenerator.AbstractOEMQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.oem.sampledata.AbstractOEMSampleDataCrawler;
import io.milerix.saas.ingestion.core.connectors.oem.testconnection.AbstractOEMTestConnection;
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

public class AbstractOEMClassResolver extends AbstractClassResolver {

    @Override
    public AbstractCrawler getCrawler(JobArguments jobArguments) {
        // The cluster-side crawler is built from the job arguments of the current run.
        return new AbstractOEMCrawler(jobArguments);
    }

    @Override
    public AbstractQueryGenerator getQueryGenerator(Table table, Source source) {
        // The result is returned as AbstractQueryGenerator, the type that Helper uses to build the
        // watermark upper-bound query.
        return new AbstractOEMQueryGenerator(table, source);
    }

    @Override
    public AbstractMetaCrawler getMetaCrawler(Job job, Source source) {
        // Metadata crawling is OEM-specific and is scoped to one job and its source.
        return new AbstractOEMMetaCrawler(job, source);
    }

    @Override
    public AbstractSampleDataCrawler getSampleDataCrawler(Table table, Integer noOfRows) {
        // The sample crawler receives the requested row count unchanged.
        return new AbstractOEMSampleDataCrawler(table, noOfRows);
    }

    @Override
    public AbstractSourceCrawler getSourceCrawler(Job job)  {
        // Driver-side source crawling reuses the generic JDBC crawler for the job.
        return new AbstractJDBCSourceCrawler(job);
    }

    @Override
    public AbstractDataCrawler getDataCrawler(JobArguments jobArguments) {
        // Data reads go through the shared JDBC data crawler, not an OEM-specific one.
        return new AbstractJDBCDataCrawler(jobArguments);
    }

    @Override
    public AbstractTestConnection getTestConnection() {
        // Connection testing takes no arguments here; a fresh OEM tester is returned each time.
        return new AbstractOEMTestConnection();
    }

    @Override
    public AbstractChunkService getChunkService(Source source) {
        // Segment load is rejected outright, and the error message names the source subtype that
        // asked for it.
        throw new IWException("Segment load not supported for source " + source.getSourceSubType());
    }

    @Override
    public AbstractSourceBrowser getSourceBrowser(Source source) {
        // The same kind of JDBC browser is returned whatever source is passed in.
        return new AbstractJDBCSourceBrowser();
    }

    @Override
    public AbstractPreviewAndSchemaGenerator getPreviewAndSchemaGenerator() { return new AbstractJDBCPreviewAndSchemaGenerator(); }
}
