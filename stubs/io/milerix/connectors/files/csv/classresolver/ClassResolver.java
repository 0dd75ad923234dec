// Stand-in for the CSV (STRUCTURED) file connector plug-in, built on the core's generic file connector classes.
package io.milerix.connectors.files.csv.classresolver;

import io.milerix.connectors.files.csv.crawler.CsvCrawler;
import io.milerix.connectors.files.csv.datacrawler.CsvDataCrawler;
import io.milerix.connectors.files.csv.metacrawler.CsvMetaCrawler;
import io.milerix.connectors.files.csv.sampledata.CsvSampleDataCrawler;
import io.milerix.saas.ingestion.core.connectors.file.classresolver.GenericFileClassResolver;
import io.milerix.saas.ingestion.core.connectors.file.sourcecrawler.GenericFileSourceCrawler;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.browsesource.AbstractSourceBrowser;
import io.milerix.saas.ingestion.core.job.ingest.chunkload.AbstractChunkService;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.AbstractCrawler;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.AbstractSourceCrawler;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.metadata.AbstractMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.previewandschema.AbstractPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

/** CSV files on a local folder, an SFTP host, DBFS or cloud storage. No chunk load, browse or JDBC preview. */
public class ClassResolver extends GenericFileClassResolver {

    @Override
    public AbstractCrawler getCrawler(JobArguments jobArguments) {
        return new CsvCrawler(jobArguments);
    }

    @Override
    public AbstractMetaCrawler getMetaCrawler(Job curJob, Source curSource) {
        return new CsvMetaCrawler(curSource);
    }

    @Override
    public AbstractSampleDataCrawler getSampleDataCrawler(Table table, Integer limit) {
        return new CsvSampleDataCrawler(table, limit);
    }

    @Override
    public AbstractSourceCrawler getSourceCrawler(Job job) {
        return new GenericFileSourceCrawler(job);
    }

    @Override
    public AbstractDataCrawler getDataCrawler(JobArguments jobArguments) {
        return new CsvDataCrawler(jobArguments);
    }

    @Override
    public AbstractChunkService getChunkService(Source source) {
        return null;
    }

    @Override
    public AbstractSourceBrowser getSourceBrowser(Source source) {
        return null;
    }

    @Override
    public AbstractPreviewAndSchemaGenerator getPreviewAndSchemaGenerator() {
        return null;
    }
}
