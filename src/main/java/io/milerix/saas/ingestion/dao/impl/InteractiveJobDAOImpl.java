/*
 * Reads an interactive job by id and writes it back whole, so any field changed elsewhere between
 * the read and the write is overwritten.
 */
package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.InteractiveJob;

public class InteractiveJobDAOImpl {

  public static final String COLLECTION = "interactive_jobs";

  public InteractiveJob getInteractiveJob(String id) {
    return DAOHelper.findById(COLLECTION, id, InteractiveJob.class);
  }

  /** Writes the whole record back by id. */
  public void updateInteractiveJob(InteractiveJob interactiveJob) {
    // There is no upsert option here, so a record whose id is not stored is not written.
    DAOHelper.collection(COLLECTION).replaceOne(Filters.eq("_id", DAOHelper.idValue(interactiveJob.getId())),
        DocumentMapper.toDocument(interactiveJob));
  }
}
