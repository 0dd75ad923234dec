/*
 * Runs an interactive schema crawl for one configured source entity and stores the results in the
 * data lake. execute sets the runtime context, source subtype and interactive job id as fields,
 * then reports running, completed or failed around doMetaCrawl. doMetaCrawl picks a branch from
 * the subtype. JSON file mappings and Kafka or Confluent Cloud topic mappings produce a schema
 * array, which is written to a schema path under the source target base path. Structured tables
 * are meta-crawled first, then a sample data crawler produces a sample JSON object, which is
 * written to a sample-data path under the table's own base path. The values the branch methods
 * return are discarded by doMetaCrawl.
 */
package io.milerix.saas.ingestion.core.connectors.file.metacrawler;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.ingest.metadata.SemiStructuredMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.FileMappingDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TopicMappingDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.FileMapping;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TopicMapping;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InteractiveMetaCrawler extends AbstractInteractiveJob {

    /**
     * Follows the same lifecycle as the preview job. An exception from any step is logged with its
     * stack trace, reported as failed with its message, and rethrown as IWException, so markJobEnd
     * runs only after a successful crawl.
     */
    @Override
    public void execute(Context context, IWConfiguration iwConfiguration) {
        try {
            markJobStart();
            JSONObject params = this.getParams(iwConfiguration);
            setGenericConfiguration(params);
            // The branch methods depend on these fields, so they must be set before doMetaCrawl is
            // called.
            this.runTimeContext = (RunTimeContext) context;
            this.sourceSubType = (String) params.get("sourceSubType");
            this.interactiveId = (String) params.get("interactiveJobId");

            updateInteractiveJobStatus(interactiveId, "running", "Started Running");
            doMetaCrawl(params);
            updateInteractiveJobStatus(interactiveId, "completed", "completed successfully");
            markJobEnd();
        } catch (Exception e) {
            updateInteractiveJobStatus(interactiveId, "failed", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    /**
     * The subtype is upper-cased before the enum lookup, so "kafka" maps to KAFKA. An unknown name
     * throws IllegalArgumentException from Enum.valueOf, and any unhandled constant reaches the
     * default branch.
     */
    public void doMetaCrawl(JSONObject params) {
        SourceSubType sourceSubTypeEnum = Enum.valueOf(SourceSubType.class, sourceSubType.toUpperCase());
        switch (sourceSubTypeEnum) {
            case JSON:
                runJsonMetaCrawl(params);
                break;
            case KAFKA:
            case CONFLUENT_CLOUD:
                runKafkaMetaCrawl(params);
                break;
            case STRUCTURED:
                runMetaCrawl(params);
                break;
            default:
                throw new IWException("Unsupported source Subtype");
        }
    }

    /**
     * The structured branch loads the table, then its source, then the crawler from the source's
     * resolver. maxNumOfRows is converted to Integer and used both as the meta-crawl limit and as
     * the sample row count.
     */
    private Boolean runMetaCrawl(JSONObject params) {
        String tableId = (String) params.get("tableId");
        Integer numberOfRows = DAOHelper.getValue(Integer.class, params.get("maxNumOfRows"));
        TableDAOImpl tableDAO = new TableDAOImpl();
        Table table = tableDAO.getTable(tableId);
        String sourceId = table.getSourceId();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        SemiStructuredMetaCrawler metaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(null, source);
        // One Configuration, built from the request's crawl options and keyed by interactive id
        // and table id, is shared by the meta crawl and the sample data step.
        Configuration configuration = FileHelper.getConfiguration(runTimeContext, (JSONObject) params.get("crawlOptions"), interactiveId, tableId);
        SparkSession sparkSession = null;
        // The meta crawl runs before the sample crawler is built. Its Boolean result becomes this
        // method's return value, and the sample step runs whatever that value is.
        Boolean isMetaCrawlDone = metaCrawler.doMetaCrawlForTable(table, numberOfRows, configuration);

        // The resolver is asked a second time, now for a sample data crawler bound to the same
        // table and row count.
        AbstractSampleDataCrawler sampleDataCrawler = ClassResolverFactory.getClassResolver(source, false).getSampleDataCrawler(table, numberOfRows);
        // The raw crawl options are also handed to the sample crawler directly, on top of their
        // use in the shared Configuration.
        sampleDataCrawler.setAdditionalCrawlOptions((JSONObject) params.get("crawlOptions"));
        JSONObject sampleData = sampleDataCrawler.generateSampleData(this.runTimeContext, configuration);
        LOG.info("Sample data accessed. ");
        // The sample path uses the table's base path, name and id. The schema paths in the other
        // branches use the source base path.
        String targetLocation = IWSaasPathUtil.getSampleDataTargetFilePath(table.getTargetBasePath(), table.getTableName(), tableId);
        writeSampleDataToTarget(sampleData, targetLocation);
        return isMetaCrawlDone;
    }

    /**
     * Writes the sample object as JSON text. The success log line is reached only when the write
     * did not throw, since failures are logged and rethrown as IWException.
     */
    private void writeSampleDataToTarget(JSONObject data, String targetLocation) {
        try {
            IWFS fs = this.runTimeContext.dataLake().fs();
            fs.write(targetLocation, data.toString());
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
        LOG.info("Sample data written to target location. ");
    }

    /**
     * The JSON branch passes a fixed overwriteSchema of true and a null file path list to the
     * crawler unchanged, along with the per-mapping Configuration and the fileSizeLimit converted
     * from the request.
     */
    private JSONArray runJsonMetaCrawl(JSONObject params) {
        String fileMappingId = (String) params.get("fileMappingId");
        Integer fileSizeLimit = DAOHelper.getValue(Integer.class, params.get("fileSizeLimit"));
        FileMappingDAOImpl fileMappingDAO = new FileMappingDAOImpl();
        FileMapping fileMapping = fileMappingDAO.getFileMapping(fileMappingId);
        String sourceId = fileMapping.getSourceId();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        SemiStructuredMetaCrawler jsonMetaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(null, source);
        List<String> filePaths = null;
        boolean overwriteSchema = true;
        Configuration configuration = FileHelper.getConfiguration(runTimeContext, (JSONObject) params.get("crawlOptions"), interactiveId, fileMappingId);
        JSONArray data = jsonMetaCrawler.doMetaCrawlForTable(fileMapping, overwriteSchema, fileSizeLimit, filePaths, configuration);
        // The schema array is stored under the source target base path, keyed by fileMappingId.
        String targetLocation = IWSaasPathUtil.getSchemaPath(source.getTargetBasePath(), fileMappingId);
        writeMetaDataToTarget(data, targetLocation);
        return data;
    }

    /**
     * The topic branch passes a literal true and the converted maxNumOfRows to
     * doMetaCrawlForTopic. It builds no Configuration and writes its schema keyed by
     * topicMappingId.
     */
    private JSONArray runKafkaMetaCrawl(JSONObject params) {
        String topicMappingId = (String) params.get("topicMappingId");
        Integer numberOfRows = DAOHelper.getValue(Integer.class, params.get("maxNumOfRows"));
        TopicMappingDAOImpl topicMappingDAO = new TopicMappingDAOImpl();
        TopicMapping topicMapping = topicMappingDAO.getTopicMapping(topicMappingId);
        String sourceId = topicMapping.getSourceId();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        SemiStructuredMetaCrawler kafkaMetaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(null, source);
        JSONArray data = kafkaMetaCrawler.doMetaCrawlForTopic(topicMapping, true, numberOfRows);
        String targetLocation = IWSaasPathUtil.getSchemaPath(source.getTargetBasePath(), topicMappingId);
        writeMetaDataToTarget(data, targetLocation);
        return data;
    }

    /**
     * Shared by the JSON and topic branches. It writes the array's JSON text in a single call, and
     * any failure is logged and rethrown as IWException for execute to report.
     */
    private void writeMetaDataToTarget(JSONArray data, String targetLocation) {
        try {
            IWFS fs = this.runTimeContext.dataLake().fs();
            fs.write(targetLocation, data.toString());
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

}
