/*
 * Looks up one topic mapping by id in "topic_mappings", giving null for a null or unknown id.
 */
package io.milerix.saas.ingestion.dao.impl;

import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.TopicMapping;

public class TopicMappingDAOImpl {

  public static final String COLLECTION = "topic_mappings";

  public TopicMapping getTopicMapping(String id) {
    return DAOHelper.findById(COLLECTION, id, TopicMapping.class);
  }
}
