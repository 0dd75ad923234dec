/*
 * Command-line driver for a purge job, given its job id in the arguments. preJob loads the job,
 * its source and its non-blank tables and records each table's row count before anything is
 * deleted. runJob then submits an InteractivePurge synchronously on the source's compute type. A
 * metrics row is written per table whether the purge succeeds or fails. All state lives in static
 * fields filled by preJob, so runJob and the metrics steps depend on it having run first.
 */
package io.milerix.saas.ingestion.core.job.purge;

import io.milerix.platform.common.core.EntityType;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.arguments.driver.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import io.milerix.saas.ingestion.core.utils.Pair;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class PurgeEntities {
    private static String jid;
    private static InteractivePurge interactivePurge;

    private static Job job;
    private static Source source;
    private static List<Table> tablesList;
    /**
     * Row counts are captured before the purge because the purge resets each table's row count to
     * 0; these saved values become the deleted-record counts.
     */
    private static HashMap<String, Long> mapTableRowCount = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(PurgeEntities.class.getName());

    public static void main(String[] args) {
        try {
            JobArguments ja = new JobArguments(args);
            jid = ja.getJobId();
            // A false result is rethrown as IWException, and then wrapped again in a
            // RuntimeException by the catch below.
            boolean status = runPurgeEntity();
            if (!status) {
                throw new IWException("Error while running truncate job");
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while running truncate job : ", e);
        }
    }

    private static boolean runPurgeEntity() {
        boolean prePassed = preJob();
        if (!prePassed) {
            throw new IWException("Pre Job steps couldn't be completed for the delete job");
        }
        boolean jobPassed = runJob();
        if (!jobPassed) {
            failAction();
            return false;
        }
        postJob();
        return true;
    }

    private static boolean preJob() {
        try {
            ProgressUtil.updateJobStartTime(jid);
            job = new JobDAOImpl().getJob(jid);
            source = new SourceDAOImpl().getSource(job.getEntityId());
            tablesList = DAOHelper.getTablesFromJobTables(job.getParams().getTables());
            // Tables in state "blank" get no metrics row. A table with a null state makes preJob
            // fail.
            tablesList.removeIf(table -> table.getState().equals("blank"));
            for (Table table : tablesList) {
                mapTableRowCount.put(table.getId(), table.getRowCount());
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Pre Job for delete job failed with exception : ", e);
            return false;
        }
    }

    private static boolean runJob() {
        boolean status;
        try {
            JSONObject params = new JSONObject();
            params.put("jobId", jid);
            status = runJob(params);
        } catch (Exception e) {
            LOGGER.error("Run delete job failed with error : ", e);
            status = false;
        } finally {
            // The end time is recorded whether the purge succeeded or threw.
            ProgressUtil.updateJobEndTime(jid);
        }
        return status;
    }

    public static boolean runJob(JSONObject params) {
        try {
            interactivePurge = new InteractivePurge();
            interactivePurge.setParams(params);
            // Entity id and type come from the job record. The params carry only jobId, which
            // InteractivePurge.execute uses to reload the same job.
            interactivePurge.setEntityId(job.getEntityId());
            interactivePurge.setEntityType(Enum.valueOf(EntityType.class, job.getEntityType()));
            JobSubmitter jobSubmitter = new JobSubmitter();
            final Pair<Boolean, Exception> pair = jobSubmitter.submitJobSync(interactivePurge, CrawlHelper.getComputeTypeFromSource(source));
            // A false first value means the synchronous run failed. Its message goes into the job
            // summary and is thrown, then caught below to return false.
            if (!pair.first) {
                ProgressUtil.addToJobSummary(job.getId(), pair.second.getMessage());
                throw new IWException(pair.second.getMessage());
            }
            return true;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    private static boolean postJob() {
        try {
            return postJobInsertMetrics();
        } catch (Exception e) {
            LOGGER.error("Post Job steps couldn't be completed for the delete job");
            return false;
        }
    }

    /**
     * Stops at the first table whose metrics step throws, though updateDeletedRecords itself only
     * logs its errors.
     */
    private static boolean postJobInsertMetrics() {
        try {
            for (Table table : tablesList) {
                Long rowCount = mapTableRowCount.get(table.getId());
                interactivePurge.updateDeletedRecords(rowCount, table, job.getId());
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Couldn't add delete metrics for tables. Failed with error : " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Writes the same per-table metrics as a successful run. The recorded status is then taken
     * from the job's stored status, so a failed job yields FAILED rows.
     */
    private static void failAction() {
        try {
            postJobInsertMetrics();
        } catch (Exception e) {
            LOGGER.error("Fail Action Job steps couldn't be completed for the delete job : ", e);
        }
    }

}
