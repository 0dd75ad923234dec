/*
 * Abstract factory that hands out, for one kind of source, the components that the ingestion and
 * merge jobs use: crawlers, query generators, metadata and sample crawlers, chunk service, source
 * browser, preview and schema generator, and a connection tester. Subclasses must supply most of
 * them. Only the two merge components have default constructions here, which a subclass may
 * override.
 */
package io.milerix.saas.ingestion.core.job.ingest.controller.classresolver;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.browsesource.AbstractSourceBrowser;
import io.milerix.saas.ingestion.core.job.ingest.chunkload.AbstractChunkService;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.AbstractCrawler;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.AbstractSourceCrawler;
import io.milerix.saas.ingestion.core.job.ingest.data.AbstractDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.metadata.AbstractMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.previewandschema.AbstractPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.testconnection.AbstractTestConnection;
import io.milerix.saas.ingestion.core.job.merge.controller.cluster.AbstractMerger;
import io.milerix.saas.ingestion.core.job.merge.data.Merger;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

public abstract class AbstractClassResolver {
    /**
     * Called by IngestionJobController.runClusterJob to get the crawler that it walks through the
     * table's stages.
     */
    public abstract AbstractCrawler getCrawler(JobArguments jobArguments);
    public abstract AbstractQueryGenerator getQueryGenerator(Table table, Source source);
    public abstract AbstractMetaCrawler getMetaCrawler(Job job, Source source);
    public abstract AbstractSampleDataCrawler getSampleDataCrawler(Table table, Integer limit);
    /**
     * Called by CrawlManager.main with the loaded job; the returned crawler gets preJob, crawl and
     * postJob in that order.
     */
    public abstract AbstractSourceCrawler getSourceCrawler(Job job);
    public abstract AbstractDataCrawler getDataCrawler(JobArguments JobArguments);
    public abstract AbstractTestConnection getTestConnection();
    public abstract AbstractChunkService getChunkService(Source source);
    /**
     * Each call builds a new merger from the given arguments, so callers share no merger state
     * through the resolver.
     */
    public AbstractMerger getMerger(JobArguments jobArguments){
        return new AbstractMerger(jobArguments);
    }
    /**
     * Also builds a fresh instance per call from the table options and runtime context passed in.
     */
    public Merger getDataMerger(TableOptions tableOptions, RunTimeContext runtimeContext){
        return new Merger(tableOptions, runtimeContext);
    }
    public abstract AbstractSourceBrowser getSourceBrowser(Source source);
    public abstract AbstractPreviewAndSchemaGenerator getPreviewAndSchemaGenerator();
}
