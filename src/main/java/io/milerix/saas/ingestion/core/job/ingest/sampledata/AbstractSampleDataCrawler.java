/*
 * Base for crawlers that pull a sample of rows from a table and return it as a JSON object. Each
 * instance holds the table and a row count given at construction, plus optional extra crawl
 * options set afterwards. Subclasses implement both generateSampleData overloads, one of which
 * also receives the run-time context. The shared defaults below are read from the configuration
 * service once, when the class is first loaded.
 */
package io.milerix.saas.ingestion.core.job.ingest.sampledata;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONObject;

public abstract class AbstractSampleDataCrawler {

    protected Table table;
    protected Integer numberOfRows;

    public static final ConfigService configService = ConfigServiceFactory.getConfigService();

    /**
     * JSON key strings available to subclasses when they build sample data.
     */
    protected static final String ID_KEY = "Id";
    protected static final String TABLE_NAME_KEY = "tableName";
    protected static final String COLUMN_NAME_KEY = "name";
    protected static final String DATA_TYPE_KEY = "datatype";
    protected static final String DATA_KEY = "data";
    protected static final String COLUMNS_KEY = "columns";
    /**
     * Only the first character of the configured enclosing string is kept; with no setting it is a
     * double quote.
     */
    public static final char CSV_QUOTE_CHAR = configService.getString("CSV_FILE_ENCLOSE_CHAR", "\"").charAt(0);
    public static final Integer FILE_PREVIEW_SIZE_LIMIT_DEFAULT = configService
            .getInteger("file_preview_size_limit_default", 10);
    public static final Integer SAMPLE_DATA_ERROR_THRESHOLD_DEFAULT = configService
            .getInteger("sample_data_error_threshold", 50);
    public static final Integer KAFKA_CONSUMER_NUM_RETRIES_DEFAULT = configService
            .getInteger("kafka_consumer_num_retries_default", 5);

    /**
     * Stays null until setAdditionalCrawlOptions is called, since neither constructor sets it.
     */
    protected JSONObject additionalCrawlOptions;

    public AbstractSampleDataCrawler(Table table, Integer numberOfRows) {
        this.table = table;
        this.numberOfRows = numberOfRows;
    }

    public abstract JSONObject generateSampleData(Configuration configuration);

    public abstract JSONObject generateSampleData(RunTimeContext runTimeContext, Configuration configuration);

    public JSONObject getAdditionalCrawlOptions() {
        return additionalCrawlOptions;
    }

    public void setAdditionalCrawlOptions(JSONObject additionalCrawlOptions) {
        this.additionalCrawlOptions = additionalCrawlOptions;
    }
}
