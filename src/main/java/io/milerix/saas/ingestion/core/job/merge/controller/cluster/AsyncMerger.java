/*
 * Merges a change set taken from a base table into the full-load target table, then records the
 * highest watermark value merged for the table. runJob goes through three steps: preMerge runs the
 * merge query into cdcDataSet when the base table exists, runMerge applies it, and postMerge
 * stores the watermark. Each step runs only if the one before succeeded. When the target table
 * does not exist yet, the strategy becomes OVERWRITE and the change set is first reduced to one
 * row per merge key.
 */
package io.milerix.saas.ingestion.core.job.merge.controller.cluster;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.merge.data.MergeListener;
import io.milerix.saas.ingestion.core.job.merge.data.Merger;
import io.milerix.saas.ingestion.core.job.merge.utils.MergeUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.expressions.WindowSpec;
import org.apache.spark.sql.functions;

public class AsyncMerger extends Merger {
  public AsyncMerger(TableOptions tableOptions, RunTimeContext runTimeContext) {
    super(tableOptions, runTimeContext);
  }

  @Override
  public boolean runJob() throws Exception {
    boolean status = false;
    // After the steps, the listener is removed through MergeUtil, whatever the final status is.
    MergeListener listener = new MergeListener(tableOptions, mergeOptions.getFullLoadTable());

    status = preMerge();
    if (status) {
      ProgressUtil.addToJobSummary(
          tableOptions.getJobId(),
          "Pre merge steps completed, starting merge for table "
              + tableOptions.getMergeOptions().getFullLoadTable());
      // This is a first load: there is no target table yet, so the merge overwrites instead of
      // updating, and duplicate keys must be dropped beforehand.
      if (!spark.catalog()
          .tableExists(mergeOptions.getTargetSchemaName(), mergeOptions.getFullLoadTable())) {
        mergeOptions.setTableUpdateStrategy(UpdateStrategy.OVERWRITE);
        removeDuplicates();
      }
      // Runs the inherited merge with both arguments null.
      status = runMerge(null, null);
    }

    if (status) {
      ProgressUtil.addToJobSummary(
          tableOptions.getJobId(),
          "Merge completed for table " + tableOptions.getMergeOptions().getFullLoadTable());
      status = postMerge();
    }

    MergeUtil.removeMergeListener(listener, spark);
    return status;
  }

  /**
   * Any failure while reading or storing the watermark returns false, so the job reports failure
   * even though the merge itself has already completed.
   */
  private boolean postMerge() {
    try {
      setLastMergedWatermark();
      CrawlJobProgressUtil.setLastAsyncMergedWatermark(
          tableOptions.getTableId(), lastMergedWatermark);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  private boolean preMerge() {
    return setCDCDataSet();
  }

  /**
   * The query text comes from the merge options. The dataset is only defined here, not read. A
   * missing base table is logged and returns false, so no merge runs.
   */
  private boolean setCDCDataSet() {
    try {
      mergeQuery = mergeOptions.getQuery();
      if (spark.catalog()
          .tableExists(mergeOptions.getBaseSchemaName(), mergeOptions.getBaseTableName())) {
        cdcDataSet = sqlContext.sql(mergeQuery);
        return true;
      } else {
        LOG.info(
            "couldn't find table "
                + mergeOptions.getBaseSchemaName()
                + "."
                + mergeOptions.getBaseTableName());
        return false;
      }
    } catch (Exception ex) {
      LOG.error(ex.getMessage());
      return false;
    }
  }

  /**
   * Keeps one row per merge-key combination: the first row when the dedupe columns are all sorted
   * descending. For example, with keys [id] and dedupe [updated_at], the rows (1, t1) and (1, t2)
   * with t2 later than t1 keep only the t2 row. The helper row_number column is dropped afterward.
   */
  private void removeDuplicates() {
    List<String> naturalKeyList = mergeOptions.getMergeKeys();
    List<String> deDupColumnList = mergeOptions.getDeDupColumns();

    WindowSpec window =
        Window.partitionBy(
                naturalKeyList.stream().map(functions::col).toArray(Column[]::new))
            .orderBy(deDupColumnList.stream().map(functions::desc).toArray(Column[]::new));

    cdcDataSet =
        cdcDataSet
            .withColumn("row_number", functions.row_number().over(window))
            .where(functions.col("row_number").equalTo(1))
            .drop("row_number");
  }

  /**
   * Aggregates the maximum of the watermark column over the change set. Spark names the result
   * column "max(" + column + ")", so the column updated_at is read back as "max(updated_at)".
   * Errors are rethrown as a plain Exception that carries only the message.
   */
  private void setLastMergedWatermark() throws Exception {
    try {
      String watermarkColumn = mergeOptions.getWatermarkColumn();
      Map<String, String> maxVals = new HashMap<String, String>();
      maxVals.put(watermarkColumn, "max");
      List maxData = cdcDataSet.agg(maxVals).collectAsList();
      GenericRowWithSchema maxRow = (GenericRowWithSchema) maxData.get(0);
      lastMergedWatermark = maxRow.getAs("max(" + watermarkColumn + ")").toString();
    } catch (Exception ex) {
      ex.printStackTrace();
      LOG.error(ex.getMessage());
      throw new Exception(ex.getMessage());
    }
  }
}
