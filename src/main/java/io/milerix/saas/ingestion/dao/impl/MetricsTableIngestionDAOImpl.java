/*
 * Keeps per-table ingestion metrics in "metrics_table_ingestion": each insert appends one
 * document, and reads return every row of a job and table.
 */
package io.milerix.saas.ingestion.dao.impl;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;

import java.util.List;

public class MetricsTableIngestionDAOImpl {

  public static final String COLLECTION = "metrics_table_ingestion";
  public static final String JOB_ID_FIELD = "job_id";
  public static final String TABLE_ID_FIELD = "table_id";

  /** The metrics rows of that job and table, oldest first. */
  public List<MetricsTableIngestion> getMetricsTableIngestionList(String jobId, String tableId) {
    // Both ids go through idValue so the filters match the stored id form, and sorting on _id
    // keeps ObjectId ids in creation order.
    return DAOHelper.toRecords(DAOHelper.collection(COLLECTION)
        .find(Filters.and(Filters.eq(JOB_ID_FIELD, DAOHelper.idValue(jobId)),
            Filters.eq(TABLE_ID_FIELD, DAOHelper.idValue(tableId))))
        .sort(Sorts.ascending("_id")), MetricsTableIngestion.class);
  }

  public void insertMetricsTableIngestion(MetricsTableIngestion metricsTableIngestion) {
    DAOHelper.insert(COLLECTION, metricsTableIngestion);
  }
}
