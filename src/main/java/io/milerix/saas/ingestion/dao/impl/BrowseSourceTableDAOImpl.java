/*
 * Reads, serializes and deletes the browse-result rows of a source in "source_tables", going
 * through DAOHelper for single reads and through a caller-supplied MetaDBService for the delete.
 */
package io.milerix.saas.ingestion.dao.impl;

import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.BrowseSourceTable;
import org.bson.Document;
import org.json.simple.JSONObject;

/** Rows of "source_tables": the tables a source browse found. */
public class BrowseSourceTableDAOImpl {

  public static final String COLLECTION = "source_tables";
  public static final String SOURCE_ID_FIELD = "source_id";

  public BrowseSourceTable getBrowseSourceTable(String sourceTableId) {
    return DAOHelper.findById(COLLECTION, sourceTableId, BrowseSourceTable.class);
  }

  /** The row as extended JSON, for MetaDBService.bulkInsert (no _id when the row has no id yet). */
  public JSONObject getBrowseSourceTableObject(BrowseSourceTable browseSourceTable) {
    Document doc = DocumentMapper.toDocument(browseSourceTable);
    // This test covers both an absent _id key and one mapped to null, so the JSON never carries a
    // null _id.
    if (doc.get("_id") == null) {
      doc.remove("_id");
    }
    return MetaDBServiceImpl.toJSONObject(doc);
  }

  @SuppressWarnings("unchecked")
  public void deleteBrowseSourceTables(MetaDBService metaDBService, String sourceId) {
    JSONObject query = new JSONObject();
    // Every row whose source_id matches is deleted, so one call clears the source's whole browse
    // result.
    query.put(SOURCE_ID_FIELD, DAOHelper.getMongoIdObject(sourceId));
    metaDBService.delete(COLLECTION, query);
  }
}
