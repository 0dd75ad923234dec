package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.Table;
import org.json.simple.JSONObject;

public class TableDAOImpl {

  public static final String COLLECTION = "tables";
  /** Stored names: the source's id (ObjectId), the target table name and the name at source. */
  public static final String SOURCE_FIELD = "source";
  public static final String TABLE_NAME_FIELD = "table";
  public static final String TABLE_NAME_AT_SOURCE_FIELD = "origTableName";

  public Table getTable(String tableId) {
    return DAOHelper.findById(COLLECTION, tableId, Table.class);
  }

  /** A raw "tables" document as returned by MetaDBService.find. */
  public Table getTable(JSONObject doc) {
    return DocumentMapper.fromDocument(MetaDBServiceImpl.toDocument(doc), Table.class);
  }

  /** Inserts the table (a new ObjectId when it has no id) and returns its id. */
  public String insertTable(Table table) {
    return DAOHelper.insert(COLLECTION, table);
  }

  /** Writes the whole record, so fields set to null are cleared in the store. */
  public void updateTable(Table table) {
    DAOHelper.collection(COLLECTION)
        .replaceOne(Filters.eq("_id", DAOHelper.idValue(table.getId())), DocumentMapper.toDocument(table));
  }
}
