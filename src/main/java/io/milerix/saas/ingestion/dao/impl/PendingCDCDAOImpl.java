package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.PendingCDC;

import java.util.List;

/** CDC tables written but not merged yet, one document each. */
public class PendingCDCDAOImpl {

  public static final String COLLECTION = "pending_cdc";
  public static final String TABLE_ID_FIELD = "table_id";
  public static final String TABLE_TIMESTAMP_FIELD = "table_timestamp";

  /** The table's pending CDCs, oldest tableTimestamp first (the order the merger applies them). */
  public List<PendingCDC> getPendingCDCs(String tableId) {
    return DAOHelper.toRecords(DAOHelper.collection(COLLECTION)
        .find(Filters.eq(TABLE_ID_FIELD, DAOHelper.idValue(tableId)))
        .sort(Sorts.ascending(TABLE_TIMESTAMP_FIELD, "_id")), PendingCDC.class);
  }

  public void insertPendingCDC(PendingCDC pendingCDC) {
    DAOHelper.insert(COLLECTION, pendingCDC);
  }

  public void deletePendingCDC(String pendingCdcId) {
    DAOHelper.collection(COLLECTION).deleteOne(Filters.eq("_id", DAOHelper.idValue(pendingCdcId)));
  }
}
