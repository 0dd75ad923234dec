package io.milerix.saas.ingestion.core.job.merge.data;

import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.core.job.utils.IWCustomEvent;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerEvent;

/**
 * The type Merge listener.
 */
public class MergeListener extends SparkListener {

    /**
     * The Table options.
     */
    TableOptions tableOptions = null;
    /**
     * The Table id.
     */
    String tableId = null;
    /**
     * The Job id.
     */
    String jobId = null;
    /**
     * The Job type.
     */
    DistJobType jobType;

    /**
     * The Merge table name.
     */
    String mergeTableName;

    public static final Logger LOG = Logger.getLogger(MergeListener.class);

    /**
     * Instantiates a new Merge listener.
     *
     * @param tableOptions  the table options
     * @param mergeTableName the merge table name
     */
    public MergeListener(TableOptions tableOptions, String mergeTableName) {
        // tableOptions must be non-null. Table and job ids are copied once here, so later changes
        // to the options object are not seen. The job type is always MERGE.
        this.tableOptions = tableOptions;
        this.tableId = tableOptions.getTableId();
        this.jobId = tableOptions.getJobId();
        this.jobType = DistJobType.MERGE;
        this.mergeTableName = mergeTableName;
    }


    /**
     * Events other than IWCustomEvent are ignored, and every IWCustomEvent action reaches the
     * default branch, which does nothing.
     */
    @Override
    public void onOtherEvent(SparkListenerEvent event) {
        if (event instanceof IWCustomEvent) {
            IWCustomEvent ice = (IWCustomEvent) event;
            switch (ice.getAction()) {
                default:
                    break;
            }
        }
    }
}
