package io.milerix.saas.ingestion.commons.services.metadb;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Raw access to the metadata DB. Queries and documents are JSON in MongoDB extended JSON, so an
 * ObjectId is written {"$oid": "<24 hex>"} (see DAOHelper.getMongoIdObject).
 */
public interface MetaDBService {

  /** Returns the matching documents as JSONObjects; empty when nothing matches. */
  JSONArray find(String collection, JSONObject query);

  /** Each element is {"insert": <document>}. */
  void bulkInsert(String collection, JSONArray operations);

  /** Deletes every document that matches the query. */
  void delete(String collection, JSONObject query);
}
