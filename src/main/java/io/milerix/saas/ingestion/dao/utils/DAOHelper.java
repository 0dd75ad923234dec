package io.milerix.saas.ingestion.dao.utils;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableGroupDAOImpl;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DAOHelper {

  private static final Logger LOG = Logger.getLogger(DAOHelper.class);

  public static MongoCollection<Document> collection(String name) {
    return MetaDBServiceImpl.getInstance().getCollection(name);
  }

  /** The stored form of an id: an ObjectId for a 24-hex string (ids of seeded records may be plain strings). */
  public static Object idValue(String id) {
    return id != null && ObjectId.isValid(id) ? new ObjectId(id) : id;
  }

  /** The hex string of a stored id. */
  public static String idString(Object storedId) {
    if (storedId instanceof ObjectId) {
      return ((ObjectId) storedId).toHexString();
    }
    return storedId == null ? null : storedId.toString();
  }

  /** The record with that _id, or null. */
  public static <T> T findById(String collection, String id, Class<T> type) {
    if (id == null) {
      return null;
    }
    Document doc = collection(collection).find(Filters.eq("_id", idValue(id))).first();
    return doc == null ? null : DocumentMapper.fromDocument(doc, type);
  }

  /** Inserts the record (a new ObjectId when its id is unset) and returns its id. */
  public static String insert(String collection, Object record) {
    Document doc = DocumentMapper.toDocument(record);
    if (doc.get("_id") == null) {
      doc.put("_id", new ObjectId());
    }
    collection(collection).insertOne(doc);
    return idString(doc.get("_id"));
  }

  public static <T> List<T> toRecords(Iterable<Document> docs, Class<T> type) {
    List<T> records = new ArrayList<>();
    for (Document doc : docs) {
      records.add(DocumentMapper.fromDocument(doc, type));
    }
    return records;
  }

  /** {"$oid": id}: extended JSON for an ObjectId, used as a query value. */
  @SuppressWarnings("unchecked")
  public static JSONObject getMongoIdObject(String id) {
    JSONObject oid = new JSONObject();
    oid.put("$oid", id);
    return oid;
  }

  /** The hex id of doc[key], whether it is {"$oid": ..} or a plain string. */
  public static String getId(JSONObject doc, String key) {
    Object value = doc.get(key);
    if (value instanceof JSONObject) {
      value = ((JSONObject) value).get("$oid");
    }
    return value == null ? null : value.toString();
  }

  /** Converts a JSON parameter (number, string or boolean) to the requested type; null stays null. */
  public static <T> T getValue(Class<T> clazz, Object value) {
    if (value == null || clazz.isInstance(value)) {
      return clazz.cast(value);
    }
    String text = value.toString().trim();
    Object converted;
    if (clazz == Integer.class) {
      converted = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
    } else if (clazz == Long.class) {
      converted = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
    } else if (clazz == Double.class) {
      converted = value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
    } else if (clazz == Boolean.class) {
      converted = Boolean.valueOf(text);
    } else if (clazz == String.class) {
      converted = value.toString();
    } else {
      throw new IWException("Can't convert " + value + " to " + clazz.getName());
    }
    return clazz.cast(converted);
  }

  /** The BSON value of an extended-JSON value, e.g. {"$oid": ..} gives an ObjectId. */
  @SuppressWarnings("unchecked")
  public static Object toBsonValue(Object jsonValue) {
    JSONObject wrapper = new JSONObject();
    wrapper.put("v", jsonValue);
    return Document.parse(wrapper.toJSONString()).get("v");
  }

  /** The stored table of each job table, in the job's order; tables not found are left out. */
  public static List<Table> getTablesFromJobTables(List<Job.Params.Table> tables) {
    List<Table> result = new ArrayList<>();
    if (tables == null) {
      return result;
    }
    TableDAOImpl tableDAO = new TableDAOImpl();
    for (Job.Params.Table jobTable : tables) {
      Table table = tableDAO.getTable(jobTable.getId());
      if (table == null) {
        LOG.warn("Table " + jobTable.getId() + " of the job is not in the metadata DB");
      } else {
        result.add(table);
      }
    }
    return result;
  }

  /** Id of the table of that source with that name (target name or name at source), or null. */
  public static String getTableId(String sourceId, String tableName) {
    Document doc = collection(TableDAOImpl.COLLECTION)
        .find(Filters.and(Filters.eq(TableDAOImpl.SOURCE_FIELD, idValue(sourceId)),
            Filters.or(Filters.eq(TableDAOImpl.TABLE_NAME_FIELD, tableName),
                Filters.eq(TableDAOImpl.TABLE_NAME_AT_SOURCE_FIELD, tableName))))
        .first();
    return doc == null ? null : idString(doc.get("_id"));
  }

  public void deleteTablesForSource(Source source) {
    collection(TableDAOImpl.COLLECTION).deleteMany(Filters.eq(TableDAOImpl.SOURCE_FIELD, idValue(source.getId())));
  }

  /** Removes the table groups of the source. */
  public void deleteFromTableGroupsCollection(Source source) {
    collection(TableGroupDAOImpl.COLLECTION)
        .deleteMany(Filters.eq(TableGroupDAOImpl.SOURCE_FIELD, idValue(source.getId())));
  }
}
