/*
 * Runs an interactive job that rebuilds the stored list of tables available at one source. execute
 * reads the job parameters and marks the interactive job running. It loads the interactive job
 * record to find the source id, loads that source, and resolves a browser specific to the source.
 * It then sets the bulk insert size, deletes the source's existing browse-source rows and has the
 * browser fetch every source table. On success the job is marked completed. On any failure it is
 * marked failed with the exception message, the source snapshot is set to "blank", and the error
 * is logged and rethrown as IWException.
 */
package io.milerix.saas.ingestion.core.job.browsesource;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceFactory;
import io.milerix.saas.ingestion.core.job.ingest.browsesource.AbstractSourceBrowser;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.BrowseSourceTableDAOImpl;
import io.milerix.saas.ingestion.dao.impl.InteractiveJobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.InteractiveJob;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InteractiveBrowseSourceJob extends AbstractInteractiveJob {

    public static final Logger LOG = Logger.getLogger(InteractiveBrowseSourceJob.class);
    /**
     * Collection queried by getCrawledTablesSet for tables already recorded against a source.
     */
    public static final String COLLECTION_NAME = "tables";
    protected static Source.Connection connection;
    public static final String WILDCARD = "%";
    public static int tableCount = 0;

    /**
     * Sets the inherited fields runTimeContext, interactiveId and entityId as it goes. If a
     * failure happens before one of them is assigned, the catch block works with whatever value
     * that field held before.
     */
    public void execute(Context context, IWConfiguration jobConfiguration) {
        try {
            markJobStart();
            // The watch is stopped only on the success path, so a failed run logs no elapsed time.
            StopWatch watch = new StopWatch();
            watch.start();

            JSONObject params = getParams(jobConfiguration);
            LOG.info("Got Params :" + params.toJSONString());

            setGenericConfiguration(params);
            this.runTimeContext = (RunTimeContext) context;

            interactiveId = (String) params.get("interactiveJobId");
            updateInteractiveJobStatus(interactiveId, "running", "Started Running");
            InteractiveJobDAOImpl interactiveJobDAO = new InteractiveJobDAOImpl();
            InteractiveJob interactiveJob = interactiveJobDAO.getInteractiveJob(interactiveId);

            MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
            BrowseSourceTableDAOImpl browseSourceTableDAO = new BrowseSourceTableDAOImpl();
            entityId = interactiveJob.getSourceId();

            SourceDAOImpl sourceImpl = new SourceDAOImpl();
            Source source = sourceImpl.getSource(entityId);

            AbstractSourceBrowser sourceBrowser = ClassResolverFactory.getClassResolver(source, false).getSourceBrowser(source);
            // payloadBulkSize is a static field on AbstractSourceBrowser, so this value applies to
            // every browser in the JVM. It falls back to 6500 when no entity-level setting exists
            // for this source, and it must be set before getAllSourceTables runs.
            AbstractSourceBrowser.payloadBulkSize = ConfigServiceFactory.getConfigService().getInteger("bulk_payload_record_size", Integer.valueOf(6500), ConfigType.ENTITY, "source",source.getId());
            LOG.info("Payload Size for Bulk insert is : "+AbstractSourceBrowser.payloadBulkSize);
            LOG.info("deleting browse source tables for this source");
            // Deleting before fetching leaves the collection with only this run's results. If the
            // fetch then fails, the old rows are already gone, and the catch block marks the
            // snapshot "blank".
            browseSourceTableDAO.deleteBrowseSourceTables(metaDBService, source.getId());

            LOG.info("fetching source tables for this source");
            sourceBrowser.getAllSourceTables(runTimeContext , source);

            LOG.info("browse source job is successful , updating job status");

            updateInteractiveJobStatus(interactiveId, "completed", "completed successfully");
            watch.stop();

            LOG.info("Time taken to complete browse source job: " + watch.getTime(TimeUnit.SECONDS));
        } catch (Exception e) {
            // The status is updated before the snapshot reset and the rethrow, so the job record
            // shows the failure even though the exception still propagates.
            updateInteractiveJobStatus(interactiveId, "failed", e.getMessage());
            updateSourceSnapshot(entityId, "blank");
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            throw new IWException(e);
        }
    }

    /**
     * Builds lowercase catalog_schema_table keys for every table stored against the source, so
     * catalog "Sales", schema "dbo", table "Orders" gives "sales_dbo_orders". A null part becomes
     * the text "null" through concatenation, and tables with the same key collapse into one entry.
     */
    private Set<String> getCrawledTablesSet(MetaDBService metaDBService, Source source) throws Exception {
        Set<String> crawledTablesSet = new HashSet<>();
        JSONObject queryObj = new JSONObject();
        TableDAOImpl tableDAO = new TableDAOImpl();
        queryObj.put("source", DAOHelper.getMongoIdObject(source.getId()));
        JSONArray crawledTablesArray = metaDBService.find(COLLECTION_NAME, queryObj);
        // A null or empty query result yields an empty set instead of an error.
        if(crawledTablesArray == null || crawledTablesArray.isEmpty())
            return crawledTablesSet;
        Iterator it = crawledTablesArray.iterator();
        while(it.hasNext()) {
            Table table = tableDAO.getTable((JSONObject) it.next());
            String tableName = table.getTableNameAtSource();
            String schemaName = table.getSchemaNameAtSource();
            String catalogName = table.getCatalogName();
            crawledTablesSet.add((catalogName + "_" + schemaName + "_" + tableName).toLowerCase());
        }
        return crawledTablesSet;
    }


    /**
     * Builds a Source carrying only the id and the snapshot status and hands it to the DAO for
     * update.
     */
    public void updateSourceSnapshot(final String entityId, final String snapshotStatus) {
        Source source = new Source(entityId);
        source.setSourceSnapshot(snapshotStatus);
        new SourceDAOImpl().updateSource(source);
    }
}
