/*
 * Reads, partially updates and deletes source records in "sources", each keyed by _id.
 */
package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.Source;
import org.bson.Document;

import java.util.Map;

public class SourceDAOImpl {

  public static final String COLLECTION = "sources";

  public Source getSource(String sourceId) {
    return DAOHelper.findById(COLLECTION, sourceId, Source.class);
  }

  /** Partial update: only the non-null fields of the record are written (callers pass sparse records). */
  public void updateSource(Source source) {
    Document fields = new Document();
    for (Map.Entry<String, Object> entry : DocumentMapper.toDocument(source).entrySet()) {
      // The _id is left out because it is the filter key, and null fields are skipped so a sparse
      // record never clears stored values.
      if (entry.getValue() != null && !"_id".equals(entry.getKey())) {
        fields.put(entry.getKey(), entry.getValue());
      }
    }
    // When nothing is left to set, no write is sent, so an all-null record changes nothing.
    if (!fields.isEmpty()) {
      DAOHelper.collection(COLLECTION)
          .updateOne(Filters.eq("_id", DAOHelper.idValue(source.getId())), new Document("$set", fields));
    }
  }

  public void deleteSource(Source source) {
    // Only the record's id is used here, and its other fields are ignored.
    DAOHelper.collection(COLLECTION).deleteOne(Filters.eq("_id", DAOHelper.idValue(source.getId())));
  }
}
