package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.Application;
import org.bson.Document;
import org.bson.types.ObjectId;

/** The application record of a (table, job) pair: streaming totals of a streaming crawl. */
public class ApplicationDAOImpl {

  public static final String COLLECTION = "applications";
  public static final String TABLE_ID_FIELD = "table_id";
  public static final String JOB_ID_FIELD = "job_id";

  /** The stored record, or a new unsaved one for that table and job when none is stored yet. */
  public Application getApplication(String tableId, String jobId) {
    Document doc = DAOHelper.collection(COLLECTION).find(Filters.and(
        Filters.eq(TABLE_ID_FIELD, DAOHelper.idValue(tableId)), Filters.eq(JOB_ID_FIELD, DAOHelper.idValue(jobId))))
        .first();
    if (doc != null) {
      return DocumentMapper.fromDocument(doc, Application.class);
    }
    Application application = new Application();
    application.setTableId(tableId);
    application.setJobId(jobId);
    return application;
  }

  /** Writes the whole record by id, inserting it when it is new. */
  public static void updateApplication(Application application) {
    if (application.getId() == null) {
      application.setId(new ObjectId().toHexString());
    }
    DAOHelper.collection(COLLECTION).replaceOne(Filters.eq("_id", DAOHelper.idValue(application.getId())),
        DocumentMapper.toDocument(application), new ReplaceOptions().upsert(true));
  }
}
