/*
 * Runs a merge job by fanning out one cluster merge submission per metastore table onto a fixed
 * thread pool sized by the job's table group, then waiting for every task and writing the job's
 * overall status. The constructor captures the compute type, runtime version, runtime context and
 * path scheme that later feed each table's argument object. Each task builds its arguments in
 * order: connector-specific options, then shared defaults, then job and table ids. It then wraps
 * them in a SourceMergeJob, applies per-table Spark settings and blocks until the cluster run
 * ends. Failed tables go into a shared list that is saved when the run ends.
 */
package io.milerix.saas.ingestion.core.job.merge.controller.driver;

import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.JobRepository;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.core.job.merge.submitter.SourceMergeJob;
import io.milerix.saas.ingestion.core.job.utils.ClusterJobType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AbstractSourceMerger {

    public static final Logger LOG = Logger.getLogger(AbstractSourceMerger.class);

    private List<Table> tablesFromMetaStore;
    private List<Job.Params.Table> tablesFromJob;
    /**
     * Pool threads append to this list concurrently, hence the synchronized wrapper; it is
     * persisted once, in execute's finally block.
     */
    private List<JSONObject> failedTables = Collections.synchronizedList(new ArrayList<>());

    private Job job;

    protected ComputeType computeType;

    protected Job.Params params;
    protected String schemeForPath;

    protected RunTimeContext runTimeContext;
    protected String runtimeVersion;


    /**
     * Looks up the persisted job by id to read its compute engine model, so the job must already
     * exist in the repository; the runtime context must be resolved before the path scheme, which
     * is derived from it.
     */
    public AbstractSourceMerger(Job job, List<Table> tablesFromMetaStore) {
        this.tablesFromMetaStore = tablesFromMetaStore;
        this.tablesFromJob = job.getParams().getTables();
        this.job = job;
        ComputeEngineModel computeEngineModel = JobRepository.findOne(job.getId()).getComputeEngineModel();
        this.computeType = computeEngineModel.getComputeType();
        runtimeVersion = JobDispatcherCommonsUtil.getRuntimeVersion(computeEngineModel);
        LOG.info("Job Compute type : " + computeType);
        BatchApplicationContext batchApplicationContext = BatchApplicationContext.applicationContext();
        runTimeContext = batchApplicationContext.runtimeContextFromJob(job.getId());
        schemeForPath = CoreHelper.getSchemePrefixForPath(runTimeContext);
    }

    /**
     * Returns true when every task returns true. With an empty table list no task is submitted,
     * the wait loop does not run and the job is marked completed.
     */
    public boolean execute(){
        boolean allTablesPassed = true;

        ProgressUtil.updateJobStartTime(job.getId());
        Integer maxParallelEntities = getMaxParallelEntities();

        // Pool size comes from the table group's maxParallelEntities, so at most that many tables
        // merge at once and the rest wait in the queue.
        ExecutorService executorService = Executors.newFixedThreadPool(maxParallelEntities);
        ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<>(executorService);

        Job.Params params = job.getParams();
        tablesFromJob = params.getTables();

        // Metastore tables are matched to job tables by id; a metastore table with no job entry
        // gets a null job table in its task.
        Map<String, Job.Params.Table> tableIdToTableFromJobMap = CoreHelper.getTableIdToTableFromJobMap(tablesFromJob);

        int size = tablesFromMetaStore.size();

        // Each table's share of progress: with 4 tables it is 100/4 = 25.0, and every task reports
        // it in its finally block whether it passed or failed, so four completions report 100 in
        // total.
        double progressFactor = ((double) 100)/size;
        try {
            for(Table tableFromMetaStore : tablesFromMetaStore){

                try{
                    JSONObject clusterJobArguments = new JSONObject();
                    executorCompletionService.submit(() -> submitJobToDataPlane(clusterJobArguments, tableIdToTableFromJobMap.get(tableFromMetaStore.getId()), tableFromMetaStore, progressFactor));
                }catch (Exception e){
                    LOG.error("Table Export failed for table : "+tableFromMetaStore.getId());
                    LOG.error(e);
                }
            }

            // Takes results in completion order rather than submission order, waiting for one
            // result per metastore table.
            while(size-- > 0) {
                Future<Boolean> future = executorCompletionService.take();
                // An exception thrown inside a task surfaces here as ExecutionException, lands in
                // the outer catch and marks the job failed.
                boolean status = future.get();
                if(!status){
                    allTablesPassed = false;
                }
            }

            if(allTablesPassed){
                ProgressUtil.updateStatus(job.getId(), "completed");
            }else{
                ProgressUtil.updateStatus(job.getId(), "failed");
            }

        } catch (Exception e) {
            ProgressUtil.updateStatus(job.getId(), "failed");
            LOG.error("Error while merging table", e);
        }finally{
            // Runs on every path: failed table ids are saved, shutdownNow interrupts any tasks
            // still running if the wait loop was cut short, and the end time is recorded.
            ProgressUtil.updateFailedTableObjects(failedTables, job.getId());
            executorService.shutdownNow();
            ProgressUtil.updateJobEndTime(job.getId());
        }

        return allTablesPassed;
    }

    /**
     * Base Spark settings for a local master on all local cores; a subclass can override this to
     * change what setDefaults sends.
     */
    protected JSONObject getDefaultSparkConfiguration() {
        JSONObject defaultSparkConfiguration = new JSONObject();
        defaultSparkConfiguration.put("sparkMaster", "local[*]");
        defaultSparkConfiguration.put("numberOfCores", "0");
        defaultSparkConfiguration.put("numberOfInstances", "0");
        return defaultSparkConfiguration;
    }

    /**
     * Runs after addConnectorSpecificOptions in submitJobToDataPlane, so any key set here replaces
     * a connector value of the same name. The run flags make the cluster job merge only, with
     * crawl and export off.
     */
    public void setDefaults(JSONObject clusterJobArguments, Table tableFromMetaStore, Job.Params.Table tableFromJob) {
        JSONObject defaultSparkConfiguration = getDefaultSparkConfiguration();
        JSONObject proxyServerConfiguration = CoreHelper.getProxyServerConfiguration();


        Boolean runOptimizeTable = ConfigServiceFactory.getConfigService().getBoolean("run_optimize_table", false, ConfigType.ENTITY, "table", tableFromMetaStore.getId());

        clusterJobArguments.put("cluster_job_type", ClusterJobType.MERGE.name());
        clusterJobArguments.put("runOptimizeTable", runOptimizeTable);

        clusterJobArguments.put("proxyServerConfiguration", proxyServerConfiguration);
        clusterJobArguments.put("sparkConfiguration", defaultSparkConfiguration);

        clusterJobArguments.put("printSchema", true);

        clusterJobArguments.put("runCrawl", false);
        clusterJobArguments.put("runExport", false);
        clusterJobArguments.put("runMerge", true);
        clusterJobArguments.put("runOptimizeTable", runOptimizeTable);

        clusterJobArguments.put("governorPort", ConfigServiceFactory.getConfigService().getString("proxy_server_port", ConfigType.STATIC));
        clusterJobArguments.put("governorHost", ConfigServiceFactory.getConfigService().getString("proxy_server_host", ConfigType.STATIC));
        // The timeout is configured in seconds and sent in milliseconds as a string: the default
        // 30 becomes 30 * 1000L = 30000, and the long literal keeps the product in long
        // arithmetic.
        clusterJobArguments.put("govRequestTimeoutMs", Long.toString(ConfigServiceFactory.getConfigService().getInteger("governor_request_timeout_sec", 30) * 1000L));
        clusterJobArguments.put("computeType", computeType.name());
        clusterJobArguments.put("schemeForPath", schemeForPath);
        clusterJobArguments.put("environment_home", ConfigServiceFactory.getConfigService().getString("environment_home", "/milerix",
                io.milerix.saas.ingestion.commons.services.config.ConfigType.STATIC));

    }

    /**
     * Runs on a pool thread for one table. Any Exception in the body is logged, added to the job
     * summary, reported to the Governor as merge delta completed for the table, recorded in
     * failedTables and turned into false.
     */
    public boolean submitJobToDataPlane(JSONObject clusterJobArguments, Job.Params.Table tableFromJob, Table tableFromMetaStore, double progressFactor){
        LOG.info("Submitting job to dataplane....");
        try{
            // The source is loaded per table from the job's entity id and handed both to the
            // connector hook and to the merge job.
            Source source = new SourceDAOImpl().getSource(job.getEntityId());
            addConnectorSpecificOptions(clusterJobArguments, source, tableFromMetaStore);
            setDefaults(clusterJobArguments, tableFromMetaStore, tableFromJob);
            // Ids are put last so neither the connector hook nor the defaults can replace them.
            clusterJobArguments.put("jobId", job.getId());
            clusterJobArguments.put("tableId", tableFromJob.getId());

            SourceMergeJob mergeJob = new SourceMergeJob(job, source, tableFromJob, clusterJobArguments, computeType);
            submitDistJob(mergeJob, tableFromJob);
            ProgressUtil.addToJobSummary(job.getId(), "Job finished successfully for table: "+ tableFromJob.getTableName());
        }catch(Exception e){
            LOG.error("Error while running job on the cluster: ", e);
            ProgressUtil.addToJobSummary(job.getId(), "Job Failed due to: "+e.getMessage());
            Governor.tableMergeDeltaCompleted(job.getId(), tableFromJob.getId());
            failedTables.add(DAOHelper.getMongoIdObject(tableFromMetaStore.getId()));
            return false;
        }finally{
            ProgressUtil.updateProgress(job.getId(), progressFactor);
        }
        return true;
    }

    /**
     * Blocks the calling pool thread until the cluster run finishes, so the pool size also bounds
     * how many cluster runs are in flight.
     */
    private void submitDistJob(SourceMergeJob mergeJob, Job.Params.Table tableFromJob){
        setAdditionalEngineConfiguration(mergeJob, tableFromJob);
        LOG.info("Addition engine configs "+mergeJob.getEngineConfigurations().toString());
        ProgressUtil.addToJobSummary(job.getId(), "Submitted Merge job to cluster for table "+ tableFromJob.getTableName());
        BatchApplicationContext batchApplicationContext = BatchApplicationContext.applicationContext();
        batchApplicationContext.executeAndAwait(mergeJob);
    }


    protected void addConnectorSpecificOptions(JSONObject clusterJobArguments, Source source, Table table){}

    protected void setCrawlerSpecificEngineConfiguration(SourceMergeJob iwJob, Table tableFromMetaStore){
    }

    /**
     * Reads the table-level ingestion_spark_configs string, null when unset; an empty or missing
     * value adds nothing, otherwise each parsed key and value becomes an engine configuration on
     * the merge job.
     */
    private void setAdditionalEngineConfiguration(SourceMergeJob mergeJob, Job.Params.Table tableFromJob) {
        String sparkConfigsAsString = IngestionConfig.getStringFromTable(job, tableFromJob,
                "ingestion_spark_configs", null);

        if(StringUtils.isNotEmpty(sparkConfigsAsString)) {
            Map<String, String> sparkConfigs = CoreHelper.getSparkConfigs(sparkConfigsAsString);
            sparkConfigs.forEach((k, v) -> mergeJob.addEngineConfiguration(k, v));
        }
    }

    /**
     * The table group's limit, used by execute to size the thread pool.
     */
    private Integer getMaxParallelEntities() {
        Job.Params params = job.getParams();
        Job.Params.TableGroup tableGroup = params.getTableGroup();
        return tableGroup.getMaxParallelEntities();
    }

}
