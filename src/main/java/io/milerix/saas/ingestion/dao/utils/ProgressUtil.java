package io.milerix.saas.ingestion.dao.utils;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import org.apache.log4j.Logger;
import org.bson.conversions.Bson;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a job's progress fields in the "jobs" collection. Stored shape (besides the Job record's
 * own fields): status (String), progress (double, percent), summary (array of lines), error_message
 * (String), build_started_at / build_ended_at (epoch millis as a String), failed_tables and
 * failed_segments (arrays of ObjectIds).
 */
public class ProgressUtil {

  private static final Logger LOG = Logger.getLogger(ProgressUtil.class);

  public static final String JOBS_COLLECTION = "jobs";
  public static final String STATUS = "status";
  public static final String PROGRESS = "progress";
  public static final String SUMMARY = "summary";
  public static final String ERROR_MESSAGE = "error_message";
  public static final String BUILD_STARTED_AT = "build_started_at";
  public static final String BUILD_ENDED_AT = "build_ended_at";
  public static final String FAILED_TABLES = "failed_tables";
  public static final String FAILED_SEGMENTS = "failed_segments";

  public static void addToJobSummary(String jobId, String message) {
    update(jobId, Updates.push(SUMMARY, String.valueOf(message)));
  }

  public static void updateStatus(String jobId, String status) {
    update(jobId, Updates.set(STATUS, status));
  }

  /** Adds the share to the stored progress (a job with no progress yet starts from 0). */
  public static void updateProgress(String jobId, double progress) {
    updateProgress(jobId, progress, true);
  }

  /** increment true adds the share to the stored progress, false sets the progress to the value. */
  public static void updateProgress(String jobId, double progress, boolean increment) {
    update(jobId, increment ? Updates.inc(PROGRESS, progress) : Updates.set(PROGRESS, progress));
  }

  public static void updateJobStartTime(String jobId) {
    update(jobId, Updates.set(BUILD_STARTED_AT, String.valueOf(System.currentTimeMillis())));
  }

  public static void updateJobEndTime(String jobId) {
    update(jobId, Updates.set(BUILD_ENDED_AT, String.valueOf(System.currentTimeMillis())));
  }

  public static void updateErrorMessage(String jobId, String message) {
    update(jobId, Updates.set(ERROR_MESSAGE, message));
  }

  /** Elements are DAOHelper.getMongoIdObject(tableId); the stored list is replaced. */
  public static void updateFailedTableObjects(List<JSONObject> failedTableIds, String jobId) {
    update(jobId, Updates.set(FAILED_TABLES, toValues(failedTableIds)));
  }

  /** Elements are DAOHelper.getMongoIdObject(segmentId); the stored list is replaced. */
  public static void updateFailedSegmentObjects(List<JSONObject> failedSegmentIds, String jobId) {
    update(jobId, Updates.set(FAILED_SEGMENTS, toValues(failedSegmentIds)));
  }

  private static List<Object> toValues(List<JSONObject> jsonValues) {
    List<Object> values = new ArrayList<>();
    if (jsonValues != null) {
      for (JSONObject json : jsonValues) {
        values.add(DAOHelper.toBsonValue(json));
      }
    }
    return values;
  }

  private static void update(String jobId, Bson update) {
    long matched = DAOHelper.collection(JOBS_COLLECTION)
        .updateOne(Filters.eq("_id", DAOHelper.idValue(jobId)), update).getMatchedCount();
    if (matched == 0) {
      LOG.warn("No job " + jobId + " to update with " + update);
    }
  }
}
