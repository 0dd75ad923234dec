// Stand-in for the KAFKA connector plug-in: a streaming crawl of one topic per table, topic list, schema and preview.
package io.milerix.connectors.streaming.kafka.classresolver;

import io.milerix.connectors.streaming.kafka.crawler.KafkaCrawler;
import io.milerix.connectors.streaming.kafka.datacrawler.KafkaDataCrawler;
import io.milerix.connectors.streaming.kafka.metacrawler.KafkaMetaCrawler;
import io.milerix.connectors.streaming.kafka.sampledata.KafkaSampleDataCrawler;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.connectors.streaming.merger.StreamingDataMerger;
import io.milerix.saas.ingestion.core.connectors.streaming.sourcecrawler.AbstractStreamingSourceCrawler;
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
import io.milerix.saas.ingestion.core.job.merge.controller.cluster.AbstractMerger;
import io.milerix.saas.ingestion.core.job.merge.controller.cluster.AsyncMerger;
import io.milerix.saas.ingestion.core.job.merge.data.Merger;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

/** The source's connection string names the brokers; a table's name at source names its topic. */
public class ClassResolver extends AbstractClassResolver {

  @Override
  public AbstractCrawler getCrawler(JobArguments jobArguments) {
    return new KafkaCrawler(jobArguments);
  }

  @Override
  public AbstractQueryGenerator getQueryGenerator(Table table, Source source) {
    return null;
  }

  @Override
  public AbstractMetaCrawler getMetaCrawler(Job job, Source source) {
    return new KafkaMetaCrawler(source);
  }

  @Override
  public AbstractSampleDataCrawler getSampleDataCrawler(Table table, Integer limit) {
    return new KafkaSampleDataCrawler(table, limit);
  }

  @Override
  public AbstractSourceCrawler getSourceCrawler(Job job) {
    return new AbstractStreamingSourceCrawler(job);
  }

  @Override
  public AbstractDataCrawler getDataCrawler(JobArguments jobArguments) {
    return new KafkaDataCrawler(jobArguments);
  }

  @Override
  public AbstractTestConnection getTestConnection() {
    return null;
  }

  @Override
  public AbstractChunkService getChunkService(Source source) {
    return null;
  }

  @Override
  public AbstractMerger getMerger(JobArguments jobArguments) {
    return new StreamingDataMerger(jobArguments);
  }

  @Override
  public Merger getDataMerger(TableOptions tableOptions, RunTimeContext runtimeContext) {
    return new AsyncMerger(tableOptions, runtimeContext);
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
