/*
 * Crawls file-based sources by supplying file-specific arguments to the cluster job built by
 * AbstractSourceCrawler. Host properties and cloud properties from the source are gathered into
 * one new JSON object. That object is stored under "crawlOptions", the same key the sample-data
 * job reads for its configuration.
 */
package io.milerix.saas.ingestion.core.connectors.file.sourcecrawler;

import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.AbstractSourceCrawler;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class GenericFileSourceCrawler extends AbstractSourceCrawler {

    public static final Logger LOG = Logger.getLogger(GenericFileSourceCrawler.class);

    public GenericFileSourceCrawler(Job job) {
        super(job);
    }

    @Override
    protected void addConnectorSpecificOptions(JSONObject clusterJobArguments, Source source, Table table) {
        JSONObject fileRelatedCrawlOptions = new JSONObject();
        FileHelper.addHostProperties(fileRelatedCrawlOptions, source);
        // The cloud properties also depend on the job id, the table id and the run-time context,
        // not only on the source.
        FileHelper.addCloudProperties(fileRelatedCrawlOptions, source, this.job.getId(), table.getId(), this.runTimeContext);
        clusterJobArguments.put("crawlOptions", fileRelatedCrawlOptions);
    }



}
