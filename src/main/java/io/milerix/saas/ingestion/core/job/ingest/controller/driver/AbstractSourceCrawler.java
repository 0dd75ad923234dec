/*
 * Runs a source ingestion job by turning each table, or each segment of a table, into a cluster
 * ingestion job, running these on thread pools and recording progress and a final status. The
 * constructor loads the job's tables, compute type, runtime version and runtime context. crawl
 * then picks segment mode for job type "source_crawl_chunk_load" and table mode for every other
 * type. Both modes go through submitJobToDataPlane, which builds an argument JSON from the
 * subclass's addConnectorSpecificOptions, shared defaults and per-table config, wraps it in a
 * SourceIngestJob and blocks until it has run. Worker threads append failures concurrently to the
 * shared synchronized failedTables list; segment failures also go to per-run lists, and both are
 * written to progress storage at the end.
 */
package io.milerix.saas.ingestion.core.job.ingest.controller.driver;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.JobRepository;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.job.ingest.submitter.SourceIngestJob;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.ingest.utils.SyncType;
import io.milerix.saas.ingestion.core.job.utils.ClusterJobType;
import io.milerix.saas.ingestion.core.job.utils.JobType;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.core.job.utils.shutdownhookhandlers.SegmentShutdownHookHandler;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableChunkDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TableChunk;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base class for connector crawlers. A subclass must implement addConnectorSpecificOptions and may
 * override getSourceIngestJOb, setCrawlerSpecificEngineConfiguration, getTableObjectMap and the
 * pre and post job hooks.
 */
public abstract class AbstractSourceCrawler {

    public static final Logger LOG = Logger.getLogger(AbstractSourceCrawler.class);

    /**
     * Job being run. Every progress, status and summary update is keyed on its id.
     */
    protected Job job;

    /**
     * Metastore Table objects resolved from tablesFromJob. crawlTables reloads both lists from the
     * job params and overwrites the values set by the constructor.
     */
    protected List<Table> tablesFromMetaStore;

    protected List<Job.Params.Table> tablesFromJob;

    /**
     * List of failed tables
     */
    protected List<JSONObject> failedTables = Collections.synchronizedList(new ArrayList<>());

    /**
     * Sent to the cluster as "computeType" and passed to every SourceIngestJob.
     */
    protected ComputeType computeType;

    protected Job.Params params;

    protected RunTimeContext runTimeContext;

    /**
     * Read from the compute engine model of the persisted job record.
     */
    protected String runtimeVersion;

    /**
     * Scheme prefix that CoreHelper derives from the runtime context fetched for this job id.
     */
    protected String schemeForPathFromControlPlane;

    /**
     * The job must already exist in JobRepository, because the result of findOne is dereferenced
     * without a check. Constructing a crawler therefore does metastore lookups and resolves the
     * runtime context up front.
     */
    public AbstractSourceCrawler(Job job) {
        this.job = job;
        params = job.getParams();
        tablesFromJob = params.getTables();
        tablesFromMetaStore = DAOHelper.getTablesFromJobTables(tablesFromJob);
        ComputeEngineModel computeEngineModel = JobRepository.findOne(job.getId()).getComputeEngineModel();
        computeType = computeEngineModel.getComputeType();
        runtimeVersion = JobDispatcherCommonsUtil.getRuntimeVersion(computeEngineModel);
        LOG.info("Job Compute type : "+ computeType);
        BatchApplicationContext batchApplicationContext = BatchApplicationContext.applicationContext();
        runTimeContext = batchApplicationContext.runtimeContextFromJob(job.getId());
        schemeForPathFromControlPlane = CoreHelper.getSchemePrefixForPath(runTimeContext);
    }

    /**
     * Default hook that does nothing and reports success. Subclasses can override it.
     */
    public boolean preJob() {
        //Job preprocession steps
        return true;
    }

    /**
     * Default hook that does nothing and reports success. Subclasses can override it.
     */
    public boolean postJob() throws Exception {
        //Job postprocession steps
        return true;
    }

    /**
     * The job type is compared case-insensitively, so "SOURCE_CRAWL_CHUNK_LOAD" also selects
     * segment mode.
     */
    public boolean crawl() throws ParseException {
        //Execute the appropriate crawl logic depending on the Job Type by default it will execute the run table crawl logic
        if(job.getJobType().equalsIgnoreCase("source_crawl_chunk_load")) {
            return crawlSegments();
        } else {
            return crawlTables();
        }
    }

    /**
     * Loads the segments of each table in turn and returns false if any segment failed or an
     * exception escaped. The job status, the failed segment ids and the end time are always
     * written in the finally block.
     */
    private boolean crawlSegments() {
        boolean jobPassed = true;
        List<JSONObject> failedSegments = new ArrayList<>();
        Map<Segment, String> crawledSegmentStatusMap = new HashMap<>();

        try {
            ProgressUtil.updateJobStartTime(job.getId());
            // Registers the job id with SegmentShutdownHookHandler and adds a shutdown thread at
            // priority 2, so the handler can act on this job if the process stops during a segment
            // load.
            SegmentShutdownHookHandler.addJobToShutDown(job.getId());
            registerForShutDownSegment(2);
            // A null flag counts as false, which selects one cluster job per segment.
            boolean runSegmentsInSingleJob = Boolean.TRUE.equals(job.getParams().getRunSegmentsInSingleJob());
            Integer maxConnections = params.getTableGroup().getMaxConnections();
            Integer maxParallelEntities = getMaxParallelEntities();
            Map<String, Table> tableIdtoObjectMap = getTableObjectMap();
            Map<String, Job.Params.Table> tableIdToTableFromJobMap = CoreHelper.getTableIdToTableFromJobMap(tablesFromJob);
            // Per-table connection quotas from the job tables. With maxConnections they give the
            // connection count sent to the cluster as "connectionsForJob".
            Map<String, Integer> tableToConnectionQuota = CrawlHelper.getConnectionQuotaMap(tablesFromJob);

            // The inner iterator removes every entry it visits, so one pass drains the map table
            // by table in insertion order.
            while (tableIdtoObjectMap.size() > 0) {
                Iterator mapIter = tableIdtoObjectMap.entrySet().iterator();
                while (mapIter.hasNext()) {
                    boolean status = true;
                    Map.Entry<String, Table> entry = (Map.Entry<String, Table>) mapIter.next();
                    Table tableFromMetaStore = entry.getValue();
                    int numConnectionsForTable = CrawlHelper.getNumberOfConnections(tableToConnectionQuota, tableFromMetaStore.getId(), maxConnections);
                    Job.Params.Table tableFromJob = null;
                    try {
                        tableFromJob = tableIdToTableFromJobMap.get(entry.getKey());
                        if (runSegmentsInSingleJob) {
                            status = submitSingleJobForSegments(tableFromMetaStore, tableFromJob, failedSegments, crawledSegmentStatusMap, numConnectionsForTable);
                        } else {
                            status = submitMultipleJobsForSegments(tableFromMetaStore, tableFromJob, failedSegments, crawledSegmentStatusMap,numConnectionsForTable);
                        }
                    } catch (Throwable e) {
                        // On any throwable the entry is still removed, and the segment status and
                        // table details are still persisted before rethrowing. The outer catch
                        // then marks the job failed.
                        mapIter.remove();
                        CrawlHelper.updateCrawledSegmentStatus(job, crawledSegmentStatusMap, tableFromMetaStore, runSegmentsInSingleJob, status);
                        CrawlHelper.updateTableDetails(CrawlHelper.getChunksFromJob(tableFromJob), tableFromMetaStore);
                        throw e;
                    }
                    // Normal path: drop the table from the work map, then persist the per-segment
                    // outcomes and the table details for this table.
                    mapIter.remove();
                    CrawlHelper.updateCrawledSegmentStatus(job, crawledSegmentStatusMap, tableFromMetaStore, runSegmentsInSingleJob, status);
                    CrawlHelper.updateTableDetails(CrawlHelper.getChunksFromJob(tableFromJob), tableFromMetaStore);
                }
            }
        } catch (Exception e) {
            jobPassed = false;
            LOG.error(e);
        } finally {
            // The stored job status is failed when any segment was recorded as failed or the crawl
            // ended with an exception.
            if (failedSegments.size() > 0 || !jobPassed) {
                jobPassed = false;
                ProgressUtil.updateStatus(job.getId(), "failed");
                ProgressUtil.updateFailedSegmentObjects(failedSegments, job.getId());
            } else {
                ProgressUtil.updateStatus(job.getId(), "completed");
            }
            ProgressUtil.updateJobEndTime(job.getId());
        }
        return jobPassed;
    }

    /**
     * Submits one cluster job per segment of the table on a new pool of maxParallelEntities
     * threads, then collects the results in completion order. Returns false if any segment failed
     * or collection threw. The pool is shut down in the finally block.
     */
    private boolean submitMultipleJobsForSegments(Table tableFromMetaStore, Job.Params.Table tableFromJob, List<JSONObject> failedSegments, Map<Segment, String> crawledSegmentStatusMap,int numConnectionsForTable) {
        Integer maxParallelEntities = job.getParams().getTableGroup().getMaxParallelEntities();
        ExecutorService executor = Executors.newFixedThreadPool(maxParallelEntities);
        ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<>(executor);
        List<Segment> chunksFromJob = new ArrayList<>();
        // Identity keys map the exact Future returned by submit, which take later hands back, to
        // its segment without relying on Future equality.
        Map<Future<Boolean>, Segment> futures = new IdentityHashMap<>();
        boolean allChunksPassed = true;

        chunksFromJob = CrawlHelper.getChunksFromJob(tableFromJob);
        Map<Segment, String> ingestingSegmentStatusMap = new HashMap<>();

        try {
            for (Segment segment : chunksFromJob) {
                // Every segment is marked "Ingesting", and that state is persisted through
                // TableChunkDAOImpl before any cluster job is submitted.
                ingestingSegmentStatusMap.put(segment, "Ingesting");
            }
            TableChunkDAOImpl tableChunkDAO = new TableChunkDAOImpl();
            TableChunk tableChunk = CrawlHelper.getUpdatedTableChunk(job, tableFromMetaStore.getId(), ingestingSegmentStatusMap);
            tableChunkDAO.updateTableChunk(tableChunk);
            int size = chunksFromJob.size();
            // Each finished segment job adds this share to the job progress. For example, 4
            // segments give 25.0 each, for 100 in total.
            double progressFactor = 100.0 / size;
            try {
                for (Segment chunk : chunksFromJob) {
                    try {
                        futures.put(submitSegmentJob(executorCompletionService, chunk, tableFromMetaStore, tableFromJob, progressFactor,numConnectionsForTable), chunk);
                    } catch (Exception e) {
                        // A segment whose submission threw is recorded as failed right away and
                        // gets no future.
                        failedSegments.add(DAOHelper.getMongoIdObject(chunk.getSegmentId()));
                        LOG.error(e);
                    }
                }
                if (!futures.isEmpty()) {
                    // Takes one completed future per segment. Because parallelSegmentsCall catches
                    // its own errors, get normally returns a boolean rather than throwing.
                    while (size-- > 0) {
                        Future<Boolean> future = executorCompletionService.take();
                        boolean status = future.get();
                        Segment crawledChunk = futures.get(future);
                        if (status) {
                            // Any successful segment marks the table as fully loaded. setDefaults
                            // reads that flag for later submissions on this table when it decides
                            // runMerge.
                            tableFromMetaStore.setFullLoadPerformed(true);
                            crawledSegmentStatusMap.put(crawledChunk, "ingested");
                        } else {
                            crawledSegmentStatusMap.put(crawledChunk, "failed");
                            failedSegments.add(DAOHelper.getMongoIdObject(crawledChunk.getSegmentId()));
                        }
                        if (!status) {
                            allChunksPassed = false;
                        }
                    }
                }
            } catch (Exception e) {
                // If waiting is interrupted or get throws, every segment without a recorded
                // outcome is marked failed, so no segment is left without a status.
                allChunksPassed = false;
                for (Segment chunk : chunksFromJob) {
                    if (!crawledSegmentStatusMap.containsKey(chunk)) {
                        crawledSegmentStatusMap.put(chunk, "failed");
                        failedSegments.add(DAOHelper.getMongoIdObject(chunk.getSegmentId()));
                    }
                }
                LOG.error("Error while crawling Segments for table :" + tableFromMetaStore.getId());
                LOG.error(e);
            }
        } catch (Exception e) {
            allChunksPassed = false;
            LOG.error("Error while running segment load table", e);
        } finally {
            // shutdownNow interrupts segment jobs that are still running, for example after the
            // failure path above.
            executor.shutdownNow();
        }
        return allChunksPassed;

    }

    /**
     * Wraps any exception from submit, such as a rejected task, in a RuntimeException. The
     * caller's loop catches it and records that segment as failed.
     */
    private Future<Boolean> submitSegmentJob (ExecutorCompletionService<Boolean> executorCompletionService,
                                              Segment chunk,
                                              Table tableFromMetaStore,
                                              Job.Params.Table tableFromJob,
                                              double progressFactor,
                                              int numConnectionsForTable){

        try {
            return executorCompletionService.submit(() -> parallelSegmentsCall(chunk,tableFromMetaStore,tableFromJob,progressFactor,numConnectionsForTable));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Task body for one segment. It builds arguments that name only this segment id and turns any
     * exception into false, so the caller sees a failed status instead of an ExecutionException.
     */
    private Boolean parallelSegmentsCall(Segment chunk,
                                         Table tableFromMetaStore,
                                         Job.Params.Table tableFromJob,
                                         double progressFactor,
                                         int numConnectionsForTable) {
        JSONObject clusterJobArguments = new JSONObject();
        clusterJobArguments.put("is_segmentload_job", true);
        clusterJobArguments.put("singleJobForAllSegments", false);
        JSONArray segments = new JSONArray();
        segments.add(chunk.getSegmentId());
        clusterJobArguments.put("segmentsToCrawl", segments);
        clusterJobArguments.put("connectionsForJob", numConnectionsForTable);
        boolean jobStatus = true;

        try {
            // The segment id and EntityType.table_segment are passed as the sub-entity, so the
            // cluster job is tracked per segment rather than per table.
            jobStatus = submitJobToDataPlane(clusterJobArguments, tableFromJob, tableFromMetaStore, progressFactor
                    , chunk.getChunkName(), chunk.getSegmentId(), EntityType.table_segment);
        } catch (Exception e) {
            LOG.error(e);
            jobStatus = false;
        }
        return jobStatus;
    }

    /**
     * Sends every segment of the table to the cluster as one job and applies that single outcome
     * to all of them. The progress share is 100.0 because this one job covers the whole load.
     */
    private boolean submitSingleJobForSegments(Table tableFromMetaStore, Job.Params.Table tableFromJob, List<JSONObject> failedSegments, Map<Segment, String> crawledSegmentStatusMap,int numConnectionsForTable) {
        boolean jobStatus = true;

        List<Segment> chunksFromJob = CrawlHelper.getChunksFromJob(tableFromJob);
        try {
            JSONObject clusterJobArguments = new JSONObject();
            clusterJobArguments.put("is_segmentload_job", true);
            clusterJobArguments.put("singleJobForAllSegments", true);
            Map<Segment, String> ingestingSegmentStatusMap = new HashMap<>();
            JSONArray segments = new JSONArray();
            // Writes the summary header, and the loop below appends each segment's chunk name to
            // the job summary.
            ProgressUtil.addToJobSummary(job.getId(), "Submitting job to cluster for segments : ");
            for (Segment segment : chunksFromJob) {
                ingestingSegmentStatusMap.put(segment, "Ingesting");
                segments.add(segment.getSegmentId());
                ProgressUtil.addToJobSummary(job.getId(), segment.getChunkName());
            }
            clusterJobArguments.put("segmentsToCrawl", segments);
            clusterJobArguments.put("connectionsForJob",numConnectionsForTable);

            TableChunkDAOImpl tableChunkDAO = new TableChunkDAOImpl();
            TableChunk tableChunk = CrawlHelper.getUpdatedTableChunk(job, tableFromMetaStore.getId(), ingestingSegmentStatusMap);
            // Persists the "Ingesting" state for all segments before the one blocking cluster
            // submission.
            tableChunkDAO.updateTableChunk(tableChunk);

            jobStatus = submitJobToDataPlane(clusterJobArguments, tableFromJob, tableFromMetaStore, 100.0
                    , "Segments for table " + tableFromMetaStore.getTableName());
        } catch (Exception e) {
            jobStatus = false;
            LOG.error(e);
        } finally {
            // Runs even after an exception, so each segment gets either "ingested" or "failed"
            // according to the shared job status.
            for (Segment segment : chunksFromJob) {
                if (jobStatus) {
                    tableFromMetaStore.setFullLoadPerformed(true);
                    crawledSegmentStatusMap.put(segment, "ingested");
                } else {
                    crawledSegmentStatusMap.put(segment, "failed");
                    failedSegments.add(DAOHelper.getMongoIdObject(segment.getSegmentId()));
                }
            }
        }
        return jobStatus;
    }

    /**
     * Table mode: one cluster job per table on a pool of maxParallelEntities threads. Writes
     * "completed" only if every table job returns true. The failed table list, pool shutdown and
     * end time are handled in the finally block.
     */
    public boolean crawlTables() throws ParseException {
        boolean allTablesPassed = true;
        ProgressUtil.updateJobStartTime(job.getId());
        Integer maxParallelEntities = getMaxParallelEntities();
        ExecutorService executor = Executors.newFixedThreadPool(maxParallelEntities);
        ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<>(executor);
        Job.Params params = job.getParams();
        tablesFromJob = params.getTables();
        tablesFromMetaStore = DAOHelper.getTablesFromJobTables(tablesFromJob);
        Map<String, Job.Params.Table> tableIdToTableFromJobMap = CoreHelper.getTableIdToTableFromJobMap(tablesFromJob);
        int size = tablesFromMetaStore.size();
        // Per-table progress share. For example, 4 tables give 25.0 each. With zero tables nothing
        // is submitted, the wait loop is skipped and the status becomes "completed".
        double progressFactor = 100.0 / size;
        try {
            for (Table tableFromMetaStore : tablesFromMetaStore) {
                try {
                    // Each table gets its own argument object, because submitJobToDataPlane fills
                    // it in place while other tables run in parallel.
                    JSONObject clusterJobArguments = new JSONObject();
                    executorCompletionService.submit(() -> submitJobToDataPlane(clusterJobArguments, tableIdToTableFromJobMap.get(tableFromMetaStore.getId()), tableFromMetaStore, progressFactor, tableFromMetaStore.getTableName()));
                } catch (Exception e) {
                    LOG.error("Table Crawling failed for table : " + tableFromMetaStore.getId());
                    LOG.error(e);
                }
            }
            // Waits for one result per table in completion order. A false result marks the whole
            // run failed but does not stop collection.
            while (size-- > 0) {
                Future<Boolean> future = executorCompletionService.take();
                boolean status = future.get();
                if (!status) {
                    allTablesPassed = false;
                }
            }
            if(allTablesPassed){
                ProgressUtil.updateStatus(job.getId(), "completed");
            }else{
                ProgressUtil.updateStatus(job.getId(), "failed");
            }

        } catch (Exception e) {
            allTablesPassed = false;
            // Failures from take or get, including interruption, mark the job failed here.
            ProgressUtil.updateStatus(job.getId(), "failed");
            LOG.error("Error while crawling table", e);
        } finally {
            // failedTables is filled by submitJobToDataPlane on worker threads and written here
            // whether the run passed or failed.
            ProgressUtil.updateFailedTableObjects(failedTables, job.getId());
            executor.shutdownNow();
            ProgressUtil.updateJobEndTime(job.getId());
        }
        return allTablesPassed;
    }

    /**
     * Used as the thread pool size. A null value fails on unboxing, and a value below 1 makes
     * newFixedThreadPool throw IllegalArgumentException.
     */
    public Integer getMaxParallelEntities() {
        Job.Params params = job.getParams();
        Job.Params.TableGroup tableGroup = params.getTableGroup();
        return tableGroup.getMaxParallelEntities();
    }

    /**
     * Called after addConnectorSpecificOptions, so any key set here overwrites the same key set by
     * a connector. It also sets the Hive-compatibility flag from table config.
     */
    public void setDefaults(JSONObject clusterJobArguments, Table tableFromMetaStore, Job.Params.Table tableFromJob){
        JSONObject proxyServerConfiguration = CoreHelper.getProxyServerConfiguration();

        JobType jobType = CoreHelper.getJobType(job);
        SourceType sourceType = CoreHelper.getSourceType(job);
        SyncType syncType = CoreHelper.getSyncType(tableFromMetaStore);
        UpdateStrategy updateStrategy = CoreHelper.getUpdateStrategy(tableFromMetaStore);
        // The merge decision depends on job type, source type, the table's sync type and update
        // strategy, and whether a full load has already been done for the table.
        boolean runMerge = CrawlHelper.shouldRunMerge(jobType, sourceType, syncType, updateStrategy, tableFromMetaStore.getFullLoadPerformed());
        // Entity-level config for this table id, with false as the default.
        Boolean runOptimizeTable = ConfigServiceFactory.getConfigService().getBoolean("run_optimize_table", false, ConfigType.ENTITY, "table",tableFromMetaStore.getId());
        clusterJobArguments.put("cluster_job_type", ClusterJobType.CRAWL_AND_MEGRE.name());
        clusterJobArguments.put("runOptimizeTable", runOptimizeTable);
        clusterJobArguments.put("proxyServerConfiguration", proxyServerConfiguration);
        clusterJobArguments.put("printSchema",true);
        clusterJobArguments.put("runCrawl",true);
        clusterJobArguments.put("runMerge",runMerge);
        clusterJobArguments.put("runExport",false);
        clusterJobArguments.put("governorPort",ConfigServiceFactory.getConfigService().getString("proxy_server_port",ConfigType.STATIC));
        clusterJobArguments.put("governorHost",ConfigServiceFactory.getConfigService().getString("proxy_server_host",ConfigType.STATIC));
        // Configured in seconds and sent as milliseconds in a string. For example, the default 30
        // becomes "30000".
        clusterJobArguments.put("govRequestTimeoutMs",Long.toString(ConfigServiceFactory.getConfigService().getInteger(
                "governor_request_timeout_sec", 30) * 1000L));
        clusterJobArguments.put("computeType", computeType.name());
        // Falls back to "/milerix" when no static value is configured.
        clusterJobArguments.put("environment_home", ConfigServiceFactory.getConfigService().getString("environment_home","/milerix",ConfigType.STATIC));
        setAdditionalCrawlOptions(clusterJobArguments, tableFromJob);
    }

    private void setAdditionalCrawlOptions(JSONObject clusterJobArguments, Job.Params.Table tableFromJob) {
        boolean createHiveCompatibleTargetTables;
        if(computeType.equals(ComputeType.databricks)||computeType.equals(ComputeType.databricksInteractive)){
            createHiveCompatibleTargetTables = false;
        } else {
            createHiveCompatibleTargetTables = false;
        }
        // A table or job level "create_hive_compatible_target_table" setting overrides the default
        // computed above.
        createHiveCompatibleTargetTables = IngestionConfig.getBooleanFromTable(job, tableFromJob, "create_hive_compatible_target_table", createHiveCompatibleTargetTables);
        LOG.info("Hive compatible table : " + createHiveCompatibleTargetTables);
        clusterJobArguments.put("createHiveCompatibleTable", createHiveCompatibleTargetTables);

    }

    /**
     * Table-level overload that uses the table's own id and EntityType.table as the sub-entity.
     */
    public boolean submitJobToDataPlane(JSONObject clusterJobArguments, Job.Params.Table tableFromJob, Table tableFromMetaStore, double progressFactor, String jobName) {
        return submitJobToDataPlane(clusterJobArguments, tableFromJob, tableFromMetaStore, progressFactor, jobName, tableFromMetaStore.getId(), EntityType.table);
    }

    /**
     * Submits a job to the DataPlane. Specific Crawler implementation should be done in {@link AbstractSourceCrawler#addConnectorSpecificOptions(JSONObject, Source, Table)}}
     * @param clusterJobArguments the arguments provided by {@link AbstractSourceCrawler#addConnectorSpecificOptions(JSONObject, Source, Table)}} implementation
     * @param tableFromJob table from job
     * @param tableFromMetaStore table from MetaStore
     * @param progressFactor float value of progress used for overall job completion percentage logic
     * @param jobName job name
     * @param subEntityId sub entity id for segment
     * @param subEntityType sub entity type for segment
     */
    public boolean submitJobToDataPlane(JSONObject clusterJobArguments, Job.Params.Table tableFromJob, Table tableFromMetaStore, double progressFactor, String jobName, String subEntityId, EntityType subEntityType) {
        // Builds the arguments in this order: connector options, then defaults, then jobId and
        // tableId, so those two ids always reflect this job and table. It then blocks until the
        // cluster job ends and returns false instead of throwing on any exception.
        LOG.info("Submitting job to dataplane....");
        ProgressUtil.addToJobSummary(job.getId(), "Submitting job to cluster for entity " + jobName);
        try {
            // The source is loaded from the job's entity id on every call, including each parallel
            // segment or table submission.
            Source source = new SourceDAOImpl().getSource(job.getEntityId());
            addConnectorSpecificOptions(clusterJobArguments, source, tableFromMetaStore);
            setDefaults(clusterJobArguments, tableFromMetaStore, tableFromJob);
            clusterJobArguments.put("jobId", job.getId());
            clusterJobArguments.put("tableId", tableFromJob.getId());
            SourceIngestJob crawler= getSourceIngestJOb(clusterJobArguments, tableFromJob, jobName, subEntityId, subEntityType, source);
            submitDistJob(crawler, tableFromJob, tableFromMetaStore);
            ProgressUtil.addToJobSummary(job.getId(), "Job finished successfully for entity: " + jobName);
        } catch (Exception e) {
            LOG.error("Error while running job on the cluster: ", e);
            ProgressUtil.addToJobSummary(job.getId(), "Job Failed due to: " + e.getMessage());
            // Any failure adds the job table's id to the shared failedTables list. This also
            // happens for segment submissions, so one table can appear more than once.
            failedTables.add(DAOHelper.getMongoIdObject(tableFromJob.getId()));
            return false;
        } finally {
            // Progress advances by the given share whether the submission succeeded or failed, so
            // a finished run reaches the full total.
            ProgressUtil.updateProgress(job.getId(), progressFactor);
        }
        return true;
    }

    /**
     * Creates the ingestion job submitted to the cluster; connectors may override it
     */
    protected SourceIngestJob getSourceIngestJOb(JSONObject clusterJobArguments, Job.Params.Table tableFromJob,
                                                 String jobName, String subEntityId, EntityType subEntityType, Source source) {
        // Default factory. It passes the compute type and the sub-entity id and type through, so
        // the cluster job is tracked per table or per segment.
        return new SourceIngestJob(job, source, tableFromJob, clusterJobArguments, computeType, jobName, subEntityId, subEntityType);
    }


    /**
     * Adds connector specific options to pass into the crawler job implementation
     * @param clusterJobArguments clusterJobArguments for the crawler job
     * @param source source
     * @param tableFromMetaStore table from MetaStore
     */
    protected abstract void addConnectorSpecificOptions(JSONObject clusterJobArguments, Source source, Table tableFromMetaStore);


    /**
     * Applies the subclass engine hook first and then the configured Spark settings, so Spark
     * settings are added after any connector-specific ones. The call returns only when
     * executeAndAwait has finished.
     */
    private void submitDistJob(SourceIngestJob crawler, Job.Params.Table tableFromJob, Table tableFromMetaStore) {
        setCrawlerSpecificEngineConfiguration(crawler, tableFromMetaStore);
        setAdditionalEngineConfiguration(crawler,tableFromJob);
        LOG.info("Addition engine configs " + crawler.getEngineConfigurations().toString());
        ProgressUtil.addToJobSummary(job.getId(), "Submitted ingestion job to cluster for table " + tableFromMetaStore.getTableName());
        BatchApplicationContext batchApplicationContext = BatchApplicationContext.applicationContext();
        batchApplicationContext.executeAndAwait(crawler);
    }

    /**
     * Hook for crawler specific engine configs; does nothing by default
     * @param iwJob the ingestion job
     * @param tableFromMetaStore table from metastore
     */
    protected void setCrawlerSpecificEngineConfiguration(SourceIngestJob iwJob, Table tableFromMetaStore) {
        // No-op by default. Subclasses override it to add engine configurations before submission.
        return;
    }

    /**
     * Adds custom spark configs into the job runs
     * @param crawler crawler
     * @param tableFromJob table from job
     */
    private void setAdditionalEngineConfiguration(SourceIngestJob crawler, Job.Params.Table tableFromJob) {
        // Reads "ingestion_spark_configs" from table or job config with a null default. A null or
        // empty value adds nothing.
        String sparkConfigsAsString = IngestionConfig.getStringFromTable(job, tableFromJob, "ingestion_spark_configs", null);
        if (StringUtils.isNotEmpty(sparkConfigsAsString)) {
            Map<String, String> sparkConfigs = CoreHelper.getSparkConfigs(sparkConfigsAsString);
            // Each parsed key and value is added to the ingest job as an engine configuration.
            sparkConfigs.forEach((key, value) -> crawler.addEngineConfiguration(key, value));
        }
    }

    protected Map<String, Table> getTableObjectMap() {
        // Keeps metastore order, so segment mode processes tables in the order the job lists them.
        // Tables that share an id collapse to the last one.
        Map<String, Table> tableIdtoObjectMap = Collections.synchronizedMap(new LinkedHashMap<>());
        for (Table tableFromMetaStore : tablesFromMetaStore) {
            tableIdtoObjectMap.put(tableFromMetaStore.getId(), tableFromMetaStore);
        }
        return tableIdtoObjectMap;
    }

    protected void registerForShutDownSegment(int priority) {
        LOG.info("Registering job for shutdown hook");
        // The thread is only created here. CoreHelper receives it with the given priority to run
        // on shutdown.
        Thread runnable = new Thread(SegmentShutdownHookHandler::processShutDownHook);
        CoreHelper.registerForShutDown(runnable, priority);
    }


}
