/*
 * Builds and submits one export cluster job per table for a single ingestion job, then blocks
 * until that cluster job finishes. The constructor reads the job's stored compute engine model and
 * runtime context once, and every table submitted through this instance reuses them.
 * submitJobToDataPlane fills a JSON argument object in a fixed order: the connector hook, then the
 * shared defaults, then the job and table ids. It then wraps the arguments in a SourceExportJob,
 * adds the table-level engine configs and waits on the batch application context. A failure is
 * written to the job summary and the shared failed-table list rather than thrown, and progress
 * advances whether the table succeeds or fails.
 */
package io.milerix.saas.ingestion.core.job.export.controller.driver;

import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.JobRepository;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.job.export.submitter.SourceExportJob;
import io.milerix.saas.ingestion.core.job.utils.ClusterJobType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AbstractSourceExporter {
    public static final Logger LOG = Logger.getLogger(AbstractSourceExporter.class);

    private Job job;
    protected ComputeType computeType;
    protected Job.Params params;
    protected String schemeForPath;
    protected RunTimeContext runTimeContext;
    protected String runtimeVersion;

    /**
     * The job id must resolve both in JobRepository and in the batch application context;
     * computeType, runtimeVersion, runTimeContext and schemeForPath are fixed here for the life of
     * the instance.
     */
    public AbstractSourceExporter(Job job) {
        this.job = job;
        ComputeEngineModel computeEngineModel = JobRepository.findOne(job.getId()).getComputeEngineModel();
        this.computeType = computeEngineModel.getComputeType();
        this.runtimeVersion = JobDispatcherCommonsUtil.getRuntimeVersion(computeEngineModel);
        LOG.info("Job Compute type : " + this.computeType);
        BatchApplicationContext batchApplicationContext = BatchApplicationContext.applicationContext();
        this.runTimeContext = batchApplicationContext.runtimeContextFromJob(job.getId());
        this.schemeForPath = CoreHelper.getSchemePrefixForPath(runTimeContext);
    }

    /**
     * Points Spark at a local master using every local core ("local[*]") with core and instance
     * counts of "0"; subclasses can override this to supply real cluster sizing.
     */
    protected JSONObject getDefaultSparkConfiguration() {
        JSONObject defaultSparkConfiguration = new JSONObject();
        defaultSparkConfiguration.put("sparkMaster", "local[*]");
        defaultSparkConfiguration.put("numberOfCores", "0");
        defaultSparkConfiguration.put("numberOfInstances", "0");
        return defaultSparkConfiguration;
    }

    /**
     * tableFromJob is accepted but not read here, so only the metastore table's id and this
     * instance's compute settings shape the defaults.
     */
    public void setDefaults(JSONObject clusterJobArguments, Table tableFromMetaStore, Job.Params.Table tableFromJob) {
        JSONObject defaultSparkConfiguration = getDefaultSparkConfiguration();
        JSONObject proxyServerConfiguration = CoreHelper.getProxyServerConfiguration();
        // The optimize flag is looked up per table entity and is false when nothing is configured.
        Boolean runOptimizeTable = ConfigServiceFactory.getConfigService().getBoolean("run_optimize_table", false, ConfigType.ENTITY, "table", tableFromMetaStore.getId());
        clusterJobArguments.put("cluster_job_type", ClusterJobType.EXPORT.name());
        clusterJobArguments.put("runOptimizeTable", runOptimizeTable);
        clusterJobArguments.put("proxyServerConfiguration", proxyServerConfiguration);
        clusterJobArguments.put("sparkConfiguration", defaultSparkConfiguration);
        clusterJobArguments.put("printSchema", true);
        clusterJobArguments.put("runCrawl", false);
        clusterJobArguments.put("runExport", true);
        clusterJobArguments.put("runMerge", false);
        clusterJobArguments.put("governorPort", ConfigServiceFactory.getConfigService().getString("proxy_server_port", ConfigType.STATIC));
        clusterJobArguments.put("governorHost", ConfigServiceFactory.getConfigService().getString("proxy_server_host", ConfigType.STATIC));
        // The timeout is configured in seconds but passed in milliseconds as a string, e.g. the
        // default 30 becomes "30000".
        clusterJobArguments.put("govRequestTimeoutMs", Long.toString(ConfigServiceFactory.getConfigService().getInteger("governor_request_timeout_sec", 30) * 1000L));
        clusterJobArguments.put("computeType", this.computeType.name());
        clusterJobArguments.put("schemeForPath", this.schemeForPath);
        clusterJobArguments.put("environment_home", ConfigServiceFactory.getConfigService().getString("environment_home", "/milerix", ConfigType.STATIC));
    }

    /**
     * Returns true only if argument building, submission and the blocking wait all finish without
     * an exception. On failure it adds the metastore table's Mongo id object to failedTables and
     * returns false. The finally block adds progressFactor to job progress in both cases.
     */
    public boolean submitJobToDataPlane(JSONObject clusterJobArguments, Job.Params.Table tableFromJob, Table tableFromMetaStore, double progressFactor, List<JSONObject> failedTables) throws Exception {
        LOG.info("Submitting job to dataplane....");
        ProgressUtil.addToJobSummary(job.getId(), "Submitting export job to cluster for table " + tableFromMetaStore.getTableName());
        try {
            Source source = new SourceDAOImpl().getSource(job.getEntityId());
            addConnectorSpecificOptions(clusterJobArguments, job, source, tableFromMetaStore);
            // Defaults run after the connector hook, so any key a connector sets with the same
            // name is overwritten here.
            setDefaults(clusterJobArguments, tableFromMetaStore, tableFromJob);
            // The ids are written last so that neither the hook nor the defaults can replace them.
            clusterJobArguments.put("jobId", job.getId());
            clusterJobArguments.put("tableId", tableFromJob.getId());
            SourceExportJob exportJob = new SourceExportJob(job.getId(), tableFromJob, clusterJobArguments, this.computeType);
            submitDistJob(exportJob, tableFromJob);
            ProgressUtil.addToJobSummary(job.getId(), "Job finished successfully for table: " + tableFromJob.getTableName());
        } catch (Exception e) {
            LOG.error("Error while running job on the cluster: ", e);
            ProgressUtil.addToJobSummary(job.getId(), "Job Failed due to: " + e.getMessage());
            failedTables.add(DAOHelper.getMongoIdObject(tableFromMetaStore.getId()));
            return false;
        } finally {
            ProgressUtil.updateProgress(job.getId(), progressFactor);
        }
        return true;
    }

    /**
     * executeAndAwait blocks the calling thread until the cluster job ends, and any exception
     * reaches the catch in submitJobToDataPlane.
     */
    private void submitDistJob(SourceExportJob exportJob, Job.Params.Table tableFromJob) {
        setAdditionalEngineConfiguration(exportJob, tableFromJob);
        LOG.info("Addition engine configs " + exportJob.getEngineConfigurations().toString());
        ProgressUtil.addToJobSummary(job.getId(), "Submitted export job to cluster for table " + tableFromJob.getTableName());
        BatchApplicationContext batchApplicationContext = BatchApplicationContext.applicationContext();
        batchApplicationContext.executeAndAwait(exportJob);
    }


    /**
     * Empty hook that subclasses override to add connector-specific keys; its keys can still be
     * overwritten by setDefaults.
     */
    protected void addConnectorSpecificOptions(JSONObject clusterJobArguments, Job job, Source source, Table table) {
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void setCrawlerSpecificEngineConfiguration(SourceExportJob iwJob, Table tableFromMetaStore) {
    }

    /**
     * Reads the "export_configs" string for this table, which may be null. Only a non-empty value
     * is parsed by CoreHelper.getSparkConfigs into key/value pairs, and each pair becomes an
     * engine configuration on the export job.
     */
    private void setAdditionalEngineConfiguration(SourceExportJob exporter, Job.Params.Table tableFromJob) {
        //Get spark configs at table level
        String sparkConfigsAsString = IngestionConfig.getStringFromTable(job, tableFromJob, "export_configs", null);
        if (StringUtils.isNotEmpty(sparkConfigsAsString)) {
            Map<String, String> sparkConfigs = CoreHelper.getSparkConfigs(sparkConfigsAsString);
            sparkConfigs.forEach((key, value) -> {
                exporter.addEngineConfiguration(key, value);
            });
        }
    }
}
