/*
 * Exports every metastore table of one job in parallel, using a fixed thread pool sized by the
 * table group's maximum parallel entities. Each table gets an exporter chosen by its export target
 * type and is submitted to a completion service. The calling thread then waits for exactly as many
 * results as were submitted. The job status becomes "completed" only if every table was submitted
 * and succeeded. The failed-table list, pool shutdown and end time are always handled in finally.
 */
package io.milerix.saas.ingestion.core.job.export.controller.driver;

import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ExportExecutor {
    private Job job;
    private List<Table> tablesFromMetaStore;
    private List<Job.Params.Table> tablesFromJob;
    /**
     * The same list instance is handed to every submitted task, and a task appends to it when its
     * table fails.
     */
    private List<JSONObject> failedTables = new ArrayList<>();
    public static final Logger LOG = Logger.getLogger(ExportExecutor.class);

    public ExportExecutor(Job job, List<Table> tablesFromMetaStore) {
        this.failedTables = new ArrayList<>();
        this.tablesFromMetaStore = tablesFromMetaStore;
        this.tablesFromJob = job.getParams().getTables();
        this.job = job;
    }

    public boolean execute() {
        boolean allTablesPassed = true;
        ProgressUtil.updateJobStartTime(job.getId());
        Integer maxParallelEntities = getMaxParallelEntities();
        // The pool size must be at least 1; this runs before the try, so an invalid value leaves
        // no status or end time written.
        ExecutorService executorService = Executors.newFixedThreadPool(maxParallelEntities);
        ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<>(executorService);
        Job.Params params = job.getParams();
        tablesFromJob = params.getTables();
        // The map pairs each metastore table with its job table by id.
        Map<String, Job.Params.Table> tableIdToTableFromJobMap = CoreHelper.getTableIdToTableFromJobMap(this.tablesFromJob);
        int size = tablesFromMetaStore.size();

        // Each table gets an equal share of 100, e.g. 4 tables give 25.0 each, so progress reaches
        // 100 once all have finished.
        double progressFactor = 100.0 / size;
        try {
            for (Table tableFromMetaStore : tablesFromMetaStore) {
                try {
                    // A metastore table without a matching job table yields null, and the next
                    // line then throws; the catch below counts that table as failed.
                    Job.Params.Table tableFromJob = tableIdToTableFromJobMap.get(tableFromMetaStore.getId());
                    AbstractSourceExporter abstractSourceExporter = ClassResolverFactory.getExportClassResolver(tableFromJob.getExportConfiguration().getTargetType(), true).getSourceExporter(job);
                    JSONObject clusterJobArguments = new JSONObject();
                    executorCompletionService.submit(() -> abstractSourceExporter.submitJobToDataPlane(clusterJobArguments, tableIdToTableFromJobMap.get(tableFromMetaStore.getId()),
                            tableFromMetaStore, progressFactor, failedTables));
                } catch (Exception e) {
                    allTablesPassed = false;
                    // nothing was submitted for this table, so do not wait for a result
                    size--;
                    LOG.error("Table Export failed for table : " + tableFromMetaStore.getId());
                    LOG.error(e);
                }
            }
            // Results arrive in completion order, not submission order. take blocks until some
            // task finishes, and get rethrows anything a task threw, which the outer catch turns
            // into a failed job.
            while (size-- > 0) {
                Future<Boolean> future = executorCompletionService.take();
                boolean status = future.get();
                if (!status) {
                    allTablesPassed = false;
                }
            }
            if (allTablesPassed) {
                ProgressUtil.updateStatus(job.getId(), "completed");
            } else {
                LOG.info("not all table Passed");
                ProgressUtil.updateStatus(job.getId(), "failed");
            }
        } catch (Exception e) {
            allTablesPassed = false;
            ProgressUtil.updateStatus(job.getId(), "failed");
            LOG.error("Error while exporting table", e);
        } finally {
            LOG.info("updating failed tables");
            ProgressUtil.updateFailedTableObjects(failedTables, job.getId());
            // shutdownNow interrupts tasks still running, such as those left when the wait loop
            // exits early on an exception.
            executorService.shutdownNow();
            ProgressUtil.updateJobEndTime(job.getId());
        }
        return allTablesPassed;
    }

    /**
     * The job's params must contain a table group; its value sets the thread pool size.
     */
    private Integer getMaxParallelEntities() {
        Job.Params params = job.getParams();
        Job.Params.TableGroup tableGroup = params.getTableGroup();
        return tableGroup.getMaxParallelEntities();
    }
}
