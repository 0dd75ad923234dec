package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;

import java.util.Arrays;

/** ENTITY-scope settings: documents {entity_type, entity_id, key, value} in "entity_configs". */
public class EntityConfigDAOImpl {

  public static final String COLLECTION = "entity_configs";

  /** Removes the source's own settings (entity_id stored as a string or an ObjectId). */
  public void deleteEntityConfigForSource(String sourceId) {
    DAOHelper.collection(COLLECTION).deleteMany(Filters.and(Filters.eq("entity_type", "source"),
        Filters.in("entity_id", Arrays.asList(sourceId, DAOHelper.idValue(sourceId)))));
  }
}
