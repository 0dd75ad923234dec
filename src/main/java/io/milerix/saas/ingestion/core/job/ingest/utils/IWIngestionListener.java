/*
 * Holds the state that one ingestion job's Spark listener works with. The constructor fills every
 * field from the table options and the session.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.sql.SparkSession;

public class IWIngestionListener extends SparkListener {

    public static final Logger LOG = Logger.getLogger(IWIngestionListener.class);

    TableOptions tableOptions = null;
    String tableId = null;
    String jobId = null;
    DistJobType jobType;
    String crawlingTableName;
    SparkSession spark;
    String tableName;

    public IWIngestionListener(TableOptions tableOptions, SparkSession spark) {
        this.tableOptions = tableOptions;
        this.tableId = tableOptions.getTableId();
        this.jobId = tableOptions.getJobId();
        // A crawl flagged as CDC is tagged DistJobType.CDC, and any other crawl becomes FULL_LOAD.
        if(tableOptions.getCrawlOptions().isCDCJob()) {
            jobType=DistJobType.CDC;
        }
        else {
            jobType=DistJobType.FULL_LOAD;
        }
        this.crawlingTableName=tableOptions.getCrawlOptions().getTargetTableName();
        this.spark=spark;
        // Each construction reads the table record through a new DAO, so the record for tableId
        // must exist. If getTable returns null, the chained call throws NullPointerException.
        this.tableName=new TableDAOImpl().getTable(tableId).getTableNameAtSource();
    }

}
