/*
 * Abstract base for crawlers of sources read as files or topics, not through SQL. It declares
 * preview and schema-crawl operations keyed by table, file mapping or topic. Each is bounded by a
 * sample size and, for files, uses a given Hadoop configuration. The query generator is fixed to
 * null.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.pojo.FileMapping;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TopicMapping;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class SemiStructuredMetaCrawler  extends AbstractMetaCrawler{



    public SemiStructuredMetaCrawler(Source source) {
        super(source);
    }

    /**
     * Overloaded with the file-mapping form below. Each returns preview rows as a JSON array and
     * may throw IWException.
     */
    public abstract JSONArray getSmallestFilePreview(Table tablefromMetastore, Integer sampleSize, Configuration hadoopConfig) throws IWException;


    public abstract JSONArray getSmallestFilePreview(FileMapping fileMappingRecord, Integer sampleSize, Configuration hadoopConfig) throws IWException;



    /**
     * The table form reports only success as a boolean. The file-mapping form returns the crawled
     * schema as a JSON array.
     */
    public abstract boolean doMetaCrawlForTable(Table tablefromMetastore, Integer sampleSize, Configuration hadoopConfig);

    public abstract JSONArray doMetaCrawlForTable(FileMapping fileMappingRecord,
                                                  boolean preserveFieldLevelsInSchema, Integer sampleSize, List<String> exceptionFields, Configuration hadoopConfig);


    public abstract JSONArray geTopicPreview(TopicMapping topicMappingRecord, Integer sampleSize);


    public abstract JSONArray doMetaCrawlForTopic(TopicMapping topic, boolean preserveFieldLevels, Integer sampleSize);

    public abstract JSONObject getTopicList(String sourceId, String topicFilter);

    @Override
    protected AbstractQueryGenerator getQueryGenerator(Table tableFromMetaStore) {
        return null;
    }
    public abstract JSONObject getTable(JSONObject requestParams);
}
