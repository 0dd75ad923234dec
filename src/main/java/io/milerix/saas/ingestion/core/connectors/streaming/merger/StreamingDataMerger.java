/*
 * Configures the merge job for a streamed table on top of AbstractMerger. It fills the merge
 * options with a CDC query built from the table's last merged watermark, the merged full-load
 * table name and path, and the streaming target as the base table. The watermark column is
 * ziw_target_timestamp and de-duplication of the CDC data is switched on. After the job,
 * post-merge actions and a notification run, and their failures turn into a false return.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.merger;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.merge.controller.cluster.AbstractMerger;
import io.milerix.saas.ingestion.core.job.merge.pojo.MergeOptions;
import io.milerix.saas.ingestion.core.job.merge.utils.MergeUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.utils.CoreHelper;

public class StreamingDataMerger extends AbstractMerger {

    public StreamingDataMerger(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    public boolean preJob() {
        // Nothing is prepared before the merge, so this always reports success.
        return true;
    }

    @Override
    public boolean postJob(TableOptions tableOptions, boolean jobStatus) {
        try {
            // An exception from the post-merge actions skips the notification and yields false
            // instead of propagating.
            MergeUtil.postMergeActions(tableOptions, jobStatus, runTimeContext.engine().
                    iwSparkSessionInstance().sparkSession(), false);
            sendNotification();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public MergeOptions getMergeOptions() {
        MergeOptions mergeOptions = super.getMergeOptions();

        // The merged table name and path come from the table loaded from the metastore, while the
        // base schema and table names below come from the job's table.
        String fullLoadTableName = tableFromMetaStore.getConfiguration().getMergedTargetTableName();
        String targetPath = CoreHelper.getSchemeAppendedPath(runTimeContext, tableFromMetaStore.getTargetBasePath());
        // The full-load path is derived from the target base path after the runtime's scheme has
        // been added to it.
        String mergedTablePath = IWSaasPathUtil.getTargetTableFullLoadPath(targetPath);
        StreamingMergeQueryGenerator queryGenerator = new StreamingMergeQueryGenerator(tableFromMetaStore);
        // Selects rows from the streaming target at or after the last merged watermark, or all
        // rows when no watermark has been recorded.
        mergeOptions.setQuery(queryGenerator.getCDCQuery());
        mergeOptions.setFullLoadTable(fullLoadTableName);
        mergeOptions.setWatermarkColumn("ziw_target_timestamp");
        mergeOptions.setRunDeDupeOnCDCTable(true);
        mergeOptions.setBaseSchemaName( tableFromJob.getConfiguration().getTargetSchemaName());
        mergeOptions.setBaseTableName( tableFromJob.getConfiguration().getTargetTableName());
        mergeOptions.setFullLoadTablePath(mergedTablePath);
        return mergeOptions;
    }

    @Override
    protected void setAdditionalMergeOptions(MergeOptions mergeOptions) {
        boolean createHiveCompatibleTargetTables = false;
        // Dataproc and Dataproc interactive compute default to Hive-compatible targets; the
        // table-level setting read next overrides that default either way.
        if(computeType.equals(ComputeType.dataproc) ||
                computeType.equals(ComputeType.dataprocInteractive))
            createHiveCompatibleTargetTables = true;
        createHiveCompatibleTargetTables = IngestionConfig.getBooleanFromTable(job,tableFromJob,
                "create_hive_compatible_target_table",
                createHiveCompatibleTargetTables);
        LOG.info("Hive compatible table : " + createHiveCompatibleTargetTables);
        mergeOptions.setCreateHiveCompatibleTable(createHiveCompatibleTargetTables);
    }
}
