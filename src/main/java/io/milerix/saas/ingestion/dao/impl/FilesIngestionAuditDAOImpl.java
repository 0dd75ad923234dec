package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.FilesIngestionAudit;
import org.bson.conversions.Bson;

import java.util.List;

/** One document per listed source file of a table; "ingested" is false until the crawl's post-job step. */
public class FilesIngestionAuditDAOImpl {

  public static final String COLLECTION = "files_ingestion_audit";
  public static final String TABLE_ID_FIELD = "table_id";
  public static final String SOURCE_ID_FIELD = "source_id";
  public static final String INGESTED_FIELD = "ingested";

  /** A page of the table's files not ingested yet, in insertion order. */
  public List<FilesIngestionAudit> getFilesToIngest(String tableId, long skip, long limit) {
    return page(Filters.and(ofTable(tableId), Filters.eq(INGESTED_FIELD, false)), Sorts.ascending("_id"), skip, limit);
  }

  /** A page of the table's ingested files, newest first (so one page holds the latest run's files). */
  public List<FilesIngestionAudit> getIngestedFiles(String tableId, long skip, long limit) {
    return page(Filters.and(ofTable(tableId), Filters.eq(INGESTED_FIELD, true)), Sorts.descending("_id"), skip, limit);
  }

  /** A page of all audits of the table, in insertion order. */
  public List<FilesIngestionAudit> getFilesIngestionAudits(String tableId, long skip, long limit) {
    return page(ofTable(tableId), Sorts.ascending("_id"), skip, limit);
  }

  public void insertFileIngestionAudit(FilesIngestionAudit filesIngestionAudit) {
    DAOHelper.insert(COLLECTION, filesIngestionAudit);
  }

  /** Marks the table's pending files ingested. */
  public void updateFileAudit(String tableId) {
    DAOHelper.collection(COLLECTION).updateMany(Filters.and(ofTable(tableId), Filters.eq(INGESTED_FIELD, false)),
        Updates.set(INGESTED_FIELD, true));
  }

  public void deleteUnprocessedFilesFromIngestionAudit(String tableId) {
    DAOHelper.collection(COLLECTION).deleteMany(Filters.and(ofTable(tableId), Filters.eq(INGESTED_FIELD, false)));
  }

  public void deleteFileIngestionAudit(String tableId, String sourceId) {
    DAOHelper.collection(COLLECTION).deleteMany(Filters.and(ofTable(tableId),
        Filters.eq(SOURCE_ID_FIELD, DAOHelper.idValue(sourceId))));
  }

  private static Bson ofTable(String tableId) {
    return Filters.eq(TABLE_ID_FIELD, DAOHelper.idValue(tableId));
  }

  private static List<FilesIngestionAudit> page(Bson filter, Bson sort, long skip, long limit) {
    return DAOHelper.toRecords(DAOHelper.collection(COLLECTION).find(filter).sort(sort)
        .skip((int) skip).limit((int) limit), FilesIngestionAudit.class);
  }
}
