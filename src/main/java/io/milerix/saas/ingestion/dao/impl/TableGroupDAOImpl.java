/*
 * Reads table groups from the "table_groups" collection by the source they belong to.
 */
package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.TableGroup;

import java.util.List;

public class TableGroupDAOImpl {

  public static final String COLLECTION = "table_groups";
  /** The source's id (ObjectId). */
  public static final String SOURCE_FIELD = "source";

  public List<TableGroup> getTableGroupsOfSource(String sourceId) {
    // The source id goes through idValue so a 24-hex id matches a stored ObjectId; a source with
    // no groups gives an empty list.
    return DAOHelper.toRecords(DAOHelper.collection(COLLECTION)
        .find(Filters.eq(SOURCE_FIELD, DAOHelper.idValue(sourceId))), TableGroup.class);
  }
}
