/*
 * Marks a job's in-flight segments as failed when the process shuts down. addJobToShutDown stores
 * the job id in a static field, and processShutDownHook later reads it. It loads the job and its
 * first table, asks CrawlHelper which segments the job was crawling, and saves the changed chunk
 * record through TableChunkDAOImpl. getUpdatedTableChunk reads the table's single table_segments
 * document and sets matching segments from ingesting to failed. addJobToShutDown must be called
 * first, because the hook reads only the stored id.
 */
package io.milerix.saas.ingestion.core.job.utils.shutdownhookhandlers;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceFactory;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableChunkDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TableChunk;

import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SegmentShutdownHookHandler {

  private static final Logger LOGGER = Logger.getLogger(SegmentShutdownHookHandler.class);

  /**
   * Holds one id only, so a second addJobToShutDown call replaces the first.
   */
  private static String jobId;

  public static void addJobToShutDown(String jobid) {
    jobId = jobid;
    LOGGER.info("Adding JobId : " + jobId + " for shutdown hook");
  }

  @SuppressWarnings("unchecked")
  public static void processShutDownHook() {
    JobDAOImpl jobDAO = new JobDAOImpl();
    Job job = jobDAO.getJob(jobId);
    // Only the first table in the job's parameters is examined, and segments of any other table
    // keep their status.
    String tableId = job.getParams().getTables().get(0).getId();

    TableDAOImpl tableDAO = new TableDAOImpl();
    Table tableFromMetaStore = tableDAO.getTable(tableId);

    List<Segment> chunksToBeCrawled =
        CrawlHelper.getSegmentsToBeCrawled(job, tableFromMetaStore);

    LOGGER.info("updating Segments status to failed");
    try {
      TableChunkDAOImpl tableChunkDAO = new TableChunkDAOImpl();
      TableChunk tableChunk = getUpdatedTableChunk(tableId, chunksToBeCrawled);
      tableChunkDAO.updateTableChunk(tableChunk);
    } catch (ParseException e) {
      LOGGER.error("Could not update segment status to failed", e);
    }
  }

  @SuppressWarnings("unchecked")
  public static TableChunk getUpdatedTableChunk(String tableId, List<Segment> chunksToBeCrawled)
      throws ParseException {
    JSONObject query = new JSONObject();
    query.put("table_id", DAOHelper.getMongoIdObject(tableId));
    MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
    // The table must have exactly one chunk document; zero or several raise IWException before any
    // segment is changed.
    JSONArray tableChunkobj = metaDBService.find("table_segments", query);
    if (tableChunkobj.size() == 0) {
      throw new IWException("No entries for the table in chunk collection");
    }
    if (tableChunkobj.size() > 1) {
      throw new IWException("More than one entries for the same table in chunk collection");
    }
    TableChunkDAOImpl tableChunkDAO = new TableChunkDAOImpl();
    TableChunk tableChunk = tableChunkDAO.getTableChunk((JSONObject) tableChunkobj.get(0));
    List<Segment> chunkList = tableChunk.getSegmentList();
    if (chunkList != null && !chunkList.isEmpty()) {
      for (Segment segmentInJob : chunksToBeCrawled) {
        String segmentId = segmentInJob.getSegmentId();
        String status = "failed";
        for (Segment segment : chunkList) {
          // Ids match ignoring case, and only segments still ingesting change; for example, a
          // crawled segment already stored as success stays success, while one stored as INGESTING
          // becomes failed.
          if (segmentId.equalsIgnoreCase(segment.getSegmentId())) {
            if (segment.getStatus().equalsIgnoreCase("ingesting")) {
              segment.setStatus(status);
            }
          }
        }
      }
    } else {
      throw new IWException("Chunklist for table" + tableId + " is empty");
    }

    return tableChunk;
  }
}
