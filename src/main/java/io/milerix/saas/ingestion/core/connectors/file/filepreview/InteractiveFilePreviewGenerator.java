/*
 * Builds an interactive data preview for one configured source entity and writes it to the data
 * lake as JSON text. execute records the job start, stores the runtime context, source subtype and
 * interactive job id as fields, and surrounds the work with running, completed or failed status
 * updates. generateFilePreview picks a branch from the subtype: JSON file mappings, Kafka and
 * Confluent Cloud topic mappings, or structured tables. Each branch loads its mapping and then the
 * owning source through DAOs, asks that source's resolved SemiStructuredMetaCrawler for a preview
 * array, and writes it to a path built from the source target base path and the mapping id.
 */
package io.milerix.saas.ingestion.core.connectors.file.filepreview;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.ingest.metadata.SemiStructuredMetaCrawler;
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

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InteractiveFilePreviewGenerator extends AbstractInteractiveJob {

    public static Logger LOG = Logger.getLogger(InteractiveFilePreviewGenerator.class);

    /**
     * Runs the full job lifecycle. Any exception from any step is logged with its stack trace,
     * reported as failed with its message, and rethrown wrapped in IWException. As a result,
     * markJobEnd is reached only when the preview was written.
     */
    @Override
    public void execute(Context context, IWConfiguration iwConfiguration) {
        try {
            markJobStart();
            JSONObject params = this.getParams(iwConfiguration);
            setGenericConfiguration(params);
            // These fields must be set before generateFilePreview runs, because it reads
            // sourceSubType, and the branches read runTimeContext and interactiveId. The cast
            // assumes the dispatcher passes a RunTimeContext.
            this.runTimeContext = (RunTimeContext) context;
            this.sourceSubType = (String) params.get("sourceSubType");
            this.interactiveId = (String) params.get("interactiveJobId");

            updateInteractiveJobStatus(interactiveId, "running", "Started Running");
            generateFilePreview(params);
            updateInteractiveJobStatus(interactiveId, "completed", "completed successfully");
            markJobEnd();
        } catch (Exception e) {
            updateInteractiveJobStatus(interactiveId, "failed", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }

    }

    /**
     * The fields set in execute must be in place before this is called. The subtype is upper-cased
     * before the enum lookup, so "json" resolves to JSON. A name with no matching constant makes
     * Enum.valueOf throw IllegalArgumentException. A constant with no case here reaches the
     * default branch.
     */
    public void generateFilePreview(JSONObject params) {
        SourceSubType sourceSubTypeEnum = Enum.valueOf(SourceSubType.class,
                              sourceSubType.toUpperCase());
        switch (sourceSubTypeEnum) {
            case JSON:
                generateJsonFilePreview(params);
                break;
            // Both streaming subtypes share the topic-mapping path.
            case KAFKA:
            case CONFLUENT_CLOUD:
                generateTopicPreview(params);
                break;
            case STRUCTURED:
                generateDelimitedFilePreview(params);
                break;
            default:
                throw new IWException("Unsupported source Subtype");
        }
    }

    /**
     * Builds the structured preview in this order: the table, then its source, then the crawler, a
     * Hadoop Configuration and the preview rows. maxNumOfRows is converted to Integer by DAOHelper
     * before it is passed on as the row limit.
     */
    private void generateDelimitedFilePreview(JSONObject params) {
        String tableId = (String) params.get("tableId");
        Integer numberOfRows = DAOHelper.getValue(Integer.class, params.get("maxNumOfRows"));
        TableDAOImpl tableDAO = new TableDAOImpl();
        Table table = tableDAO.getTable(tableId);
        String sourceId = table.getSourceId();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        // The resolver is chosen from the source, and the cast assumes it returns a
        // SemiStructuredMetaCrawler; any other type fails with ClassCastException.
        SemiStructuredMetaCrawler metaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(null, source);
        // Crawl options from the request are turned into a Configuration tied to this interactive
        // job and table id.
        Configuration configuration = FileHelper.getConfiguration(runTimeContext, (JSONObject) params.get("crawlOptions"), interactiveId, tableId);
        JSONArray data = metaCrawler.getSmallestFilePreview(table, numberOfRows, configuration);
        String targetLocation = IWSaasPathUtil.getFilePreviewTargetFilePath(source.getTargetBasePath(), tableId);
        writeFilePreviewDataToTarget(data, targetLocation);
    }

    /**
     * Serializes the whole array with toString into a single write. A failure is logged and
     * rethrown as IWException, which execute then turns into a failed status.
     */
    private void writeFilePreviewDataToTarget(JSONArray data, String targetLocation) {
        try {
            IWFS fs = this.runTimeContext.dataLake().fs();
            fs.write(targetLocation, data.toString());
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

    /**
     * Unlike the two file branches, the topic branch builds no Configuration, and its row limit
     * goes straight to the crawler.
     */
    private void generateTopicPreview(JSONObject params) {
        String topicMappingId = (String) params.get("topicMappingId");
        Integer numberOfRows = DAOHelper.getValue(Integer.class, params.get("maxNumOfRows"));
        TopicMappingDAOImpl topicMappingDAO = new TopicMappingDAOImpl();
        TopicMapping topicMapping = topicMappingDAO.getTopicMapping(topicMappingId);
        String sourceId = topicMapping.getSourceId();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        SemiStructuredMetaCrawler kafkaMetaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(null, source);
        JSONArray data = kafkaMetaCrawler.geTopicPreview(topicMapping, numberOfRows);
        // The output path is keyed by topicMappingId, through the same helper the other branches
        // use with their own ids.
        String targetLocation = IWSaasPathUtil.getFilePreviewTargetFilePath(source.getTargetBasePath(), topicMappingId);
        writeFilePreviewDataToTarget(data, targetLocation);
    }

    /**
     * The JSON branch limits the preview by fileSizeLimit rather than by a row count, and passes a
     * FileMapping rather than a Table to getSmallestFilePreview.
     */
    private void generateJsonFilePreview(JSONObject params) {
        String fileMappingId = (String) params.get("fileMappingId");
        Integer fileSizeLimit = DAOHelper.getValue(Integer.class, params.get("fileSizeLimit"));
        FileMappingDAOImpl fileMappingDAO = new FileMappingDAOImpl();
        FileMapping fileMapping = fileMappingDAO.getFileMapping(fileMappingId);
        String sourceId = fileMapping.getSourceId();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(sourceId);
        SemiStructuredMetaCrawler jsonMetaCrawler = (SemiStructuredMetaCrawler) ClassResolverFactory.getClassResolver(source, false).getMetaCrawler(null, source);
        Configuration configuration = FileHelper.getConfiguration(runTimeContext, (JSONObject) params.get("crawlOptions"), interactiveId, fileMappingId);
        JSONArray data = jsonMetaCrawler.getSmallestFilePreview(fileMapping, fileSizeLimit, configuration);
        String targetLocation = IWSaasPathUtil.getFilePreviewTargetFilePath(source.getTargetBasePath(), fileMappingId);
        writeFilePreviewDataToTarget(data, targetLocation);
    }

}
