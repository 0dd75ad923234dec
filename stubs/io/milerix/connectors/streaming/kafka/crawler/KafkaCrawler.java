// Stand-in for the KAFKA connector's cluster-side crawler: the table's crawl options.
package io.milerix.connectors.streaming.kafka.crawler;

import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.controller.cluster.AbstractCrawler;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.pojo.Table;

import org.json.simple.JSONObject;

public class KafkaCrawler extends AbstractCrawler {

  public KafkaCrawler(JobArguments jobArguments) {
    super(jobArguments);
  }

  @Override
  public void setParams() {
    jobArguments.setTableOptions(getTableOptions(tableFromMetaStore));
  }

  /**
   * StreamingDataMerger writes the merged table to the table's data folder, so the stream itself
   * lands in the table's cdc folder.
   */
  @Override
  protected CrawlOptions getCrawlOptions(Table table, JSONObject jobCrawlOptions) {
    CrawlOptions crawlOptions = getCommonCrawlOptions();
    crawlOptions.setTargetPath(IWSaasPathUtil.getCDCTablePath(crawlOptions.getTargetBasePath()));
    return crawlOptions;
  }
}
