/*
 * Base type for crawlers that read a source's schema metadata. It holds the source given at
 * construction and an optional map of custom mappings. Subclasses supply the crawl itself, row
 * counting, sample data and a per-table query generator. The shared batch size comes from
 * configuration.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONObject;

public abstract class AbstractMetaCrawler {

    /**
     * Stays null until setCustomMappings is called. InteractiveMetaCrawler sets it from the job
     * params before it starts the crawl.
     */
    protected Map<String, String> customMappings;

    public Map<String, String> getCustomMappings() {
        return customMappings;
    }

    public void setCustomMappings(Map<String, String> customMappings) {
        this.customMappings = customMappings;
    }

    protected Source source = null;

    public AbstractMetaCrawler(Source source) {
        this.source = source;
    }

    protected abstract Boolean runMetaCrawl() throws IOException;

    protected abstract Boolean runMetaCrawl(RunTimeContext context, JSONObject crawlOptions);

    protected abstract void generateSampleData();

    protected abstract void getRowCount();

    protected abstract AbstractQueryGenerator getQueryGenerator(Table tableFromMetaStore);

    public int getBatchSize() {
        ConfigService configService = ConfigServiceFactory.getConfigService();
        // Two-level fallback: "metacrawl_batch_size" first, then "metacrawl_batch_size_default",
        // then 100. With neither key configured the batch size is 100.
        return configService.getInteger("metacrawl_batch_size", configService.getInteger("metacrawl_batch_size_default", Integer.valueOf(100)));
    }
}
