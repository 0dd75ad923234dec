/*
 * Spark listener that holds one export's table id, job id and target table name, with the job type
 * fixed to EXPORT. onOtherEvent ignores every event that is not an IWCustomEvent, and for those
 * that are, the switch has only a default branch, so every action leads to no work.
 */
package io.milerix.saas.ingestion.core.job.export.data;

import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.core.job.utils.IWCustomEvent;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerEvent;

public class ExportListener extends SparkListener {
    TableOptions tableOptions = null;
    String tableId = null;
    String jobId = null;
    DistJobType jobType;
    String exportTableName;

    public static final Logger LOG = Logger.getLogger(io.milerix.saas.ingestion.core.job.export.data.ExportListener.class);

    public ExportListener(TableOptions tableOptions, String exportTableName) {
        this.tableOptions = tableOptions;
        this.tableId = tableOptions.getTableId();
        this.jobId = tableOptions.getJobId();
        this.jobType = DistJobType.EXPORT;
        this.exportTableName = exportTableName;
    }

    @Override
    public void onOtherEvent(SparkListenerEvent m){
        if (m instanceof IWCustomEvent){
            IWCustomEvent ice = (IWCustomEvent) m;
            // Every action falls to the default branch and the listener does nothing.
            switch(ice.getAction()){
                default:
                    break;
            }
        }
    }
}
