/*
 * Generates sample data for a table as an interactive job and writes the result as JSON to the
 * table's sample-data file in the data lake. The execute method records the job as running,
 * delegates to generateSampleData, then marks it completed. Any exception instead marks it failed
 * with the exception message, logs the stack trace and is rethrown as IWException.
 * generateSampleData loads the table and its source and asks a source-specific crawler for the
 * sample JSON. It depends on execute having set runTimeContext and interactiveId first, because it
 * and writeSampleDataToTarget read those fields.
 */
package io.milerix.saas.ingestion.core.connectors.file.sampledata;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONObject;

public class InteractiveSampleDataGenerator extends AbstractInteractiveJob {

    public void execute(Context context, IWConfiguration iwConfiguration) {
        try {
            markJobStart();
            JSONObject params = getParams(iwConfiguration);
            setGenericConfiguration(params);
            // This cast ties the job to a RunTimeContext; it must run before generateSampleData,
            // which reads this field to build the configuration and reach the data lake.
            runTimeContext = (RunTimeContext) context;
            sourceSubType = (String) params.get("sourceSubType");
            // The catch block also reads interactiveId, so a failure before this line reports
            // status against whatever value the field already holds.
            interactiveId = (String) params.get("interactiveJobId");
            updateInteractiveJobStatus(interactiveId, "running", "Started Running");
            generateSampleData(params);
            updateInteractiveJobStatus(interactiveId, "completed", "completed successfully");
            markJobEnd();
        }catch (Exception e){
            // The status update comes before the rethrow so the job record shows the failure even
            // though the exception still propagates to the caller.
            updateInteractiveJobStatus(interactiveId, "failed", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    private void generateSampleData(JSONObject params) {
        String tableId = (String) params.get("tableId");
        // maxNumOfRows is converted through DAOHelper.getValue to an Integer and handed to the
        // crawler factory together with the table.
        Integer numberOfRows = DAOHelper.getValue(Integer.class, params.get("maxNumOfRows"));
        TableDAOImpl tableDAO = new TableDAOImpl();
        Table table = tableDAO.getTable(tableId);
        String sourceId = table.getSourceId();
        Source source = new SourceDAOImpl().getSource(sourceId);
        // The same crawlOptions object goes both into the Hadoop configuration here and to the
        // crawler on the line that sets additional crawl options.
        Configuration configuration = FileHelper.getConfiguration(runTimeContext, (JSONObject) params.get("crawlOptions"), interactiveId, tableId);

        // The crawler implementation is chosen from the table's source by ClassResolverFactory.
        AbstractSampleDataCrawler sampleDataCrawler =
                ClassResolverFactory.getClassResolver(source, false).getSampleDataCrawler(table, numberOfRows);
        sampleDataCrawler.setAdditionalCrawlOptions((JSONObject) params.get("crawlOptions"));

        JSONObject sampleData = sampleDataCrawler.generateSampleData(runTimeContext, configuration);
        String targetLocation = IWSaasPathUtil.getSampleDataTargetFilePath(table.getTargetBasePath(), table.getTableName(), tableId);

        writeSampleDataToTarget(sampleData, targetLocation);
    }

    private void writeSampleDataToTarget(JSONObject data, String targetLocation) {
        try {
            IWFS fs = runTimeContext.dataLake().fs();
            // The whole sample is serialized with toString and written as a single string.
            fs.write(targetLocation, data.toString());
        }catch (Exception e) {
            // The exception is wrapped in IWException, so execute's catch block still marks the
            // job failed.
            LOG.error(e);
            throw new IWException(e);
        }
    }



}
