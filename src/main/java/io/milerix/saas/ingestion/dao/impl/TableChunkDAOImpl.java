/*
 * Maps the per-table segment documents of "table_segments": raw MetaDBService JSON is turned back
 * into a TableChunk, and chunks are inserted, replaced or deleted directly. Driver failures on
 * insert and replace are rethrown as IWException naming the table, while delete lets them pass
 * unchanged.
 */
package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.TableChunk;

import org.json.simple.JSONObject;

import java.text.ParseException;

/** One "table_segments" document per table, keyed by table_id (ObjectId). */
public class TableChunkDAOImpl {

  public static final String COLLECTION = "table_segments";
  public static final String TABLE_ID_FIELD = "table_id";

  /** A raw document as returned by MetaDBService.find("table_segments", ..). */
  public TableChunk getTableChunk(JSONObject doc) throws ParseException {
    // The JSON goes back through a BSON Document so that the mapper used for writes also reads it.
    return DocumentMapper.fromDocument(MetaDBServiceImpl.toDocument(doc), TableChunk.class);
  }

  public void insertTableChunk(TableChunk tableChunk) {
    try {
      DAOHelper.insert(COLLECTION, tableChunk);
    } catch (MongoException e) {
      throw new IWException("Could not insert the segments of table " + tableChunk.getTableId(), e);
    }
  }

  public void updateTableChunk(TableChunk tableChunk) {
    try {
      // This replaces by _id without upsert, so the chunk must already be stored, and a chunk that
      // was never inserted is not written.
      DAOHelper.collection(COLLECTION).replaceOne(Filters.eq("_id", DAOHelper.idValue(tableChunk.getId())),
          DocumentMapper.toDocument(tableChunk));
    } catch (MongoException e) {
      throw new IWException("Could not update the segments of table " + tableChunk.getTableId(), e);
    }
  }

  public void deleteTableSegment(String tableId) {
    // This removes every document with that table_id, not just one.
    DAOHelper.collection(COLLECTION).deleteMany(Filters.eq(TABLE_ID_FIELD, DAOHelper.idValue(tableId)));
  }
}
