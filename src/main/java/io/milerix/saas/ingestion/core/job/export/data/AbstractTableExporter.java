/*
 * Runs one table export in three calls. preJob checks that the source table is in the Spark
 * catalog, runs the configured query into a dataset and records the dataset's maximum watermark.
 * runJob calls append, merge or overwrite on the writer, chosen from the export options. postJob
 * saves the exported flag, the previous export configuration and the watermark to the table
 * record. The fields writer, dataWrapper and baseTable are never assigned here, yet runJob passes
 * them to the writer, so they must be set before runJob is called.
 */
package io.milerix.saas.ingestion.core.job.export.data;

import io.milerix.data.DataWrapper;
import io.milerix.data.connector.target.SyncMode;
import io.milerix.data.connector.target.writer.Writer;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;

public abstract class AbstractTableExporter {
    public static final Logger LOG = Logger.getLogger(AbstractTableExporter.class);

    protected TableOptions tableOptions;
    protected RunTimeContext runTimeContext;
    protected SparkSession sparkSession;
    protected Dataset dataset;
    protected DataWrapper dataWrapper;
    protected TableProperties tableProperties;
    protected BaseTable baseTable;
    protected Writer writer;
    /**
     * Starts as the value in the export options and is replaced only when preJob computes a new
     * maximum; postJob stores whatever value it holds at that point.
     */
    protected String lastExportedWatermark;

    public AbstractTableExporter(TableOptions tableOptions, RunTimeContext runTimeContext) {

        this.tableOptions = tableOptions;
        this.runTimeContext = runTimeContext;
        this.sparkSession = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        this.lastExportedWatermark = tableOptions.getExportOptions().getLastExportedWatermark();
    }

    public boolean preJob() {
        String query = tableOptions.getExportOptions().getQuery();
        String qualifiedTableName = tableOptions.getExportOptions().getSourceSchemaName()+"."+
                tableOptions.getExportOptions().getSourceTableName();
        // Returning false here makes Exporter skip runJob and postJob. Only the schema.table named
        // in the options is checked, not the tables the query itself reads.
        if (!sparkSession.catalog().tableExists(qualifiedTableName)){
            LOG.error("Couldn't locate table "+qualifiedTableName+" in spark catalog");
            return false;
        }
        dataset = sparkSession.sql(query);
        // Taken from the dataset before any write, so the stored watermark is the maximum of
        // exactly the rows this run exports.
        setLastExportedWatermark(dataset);
        return true;
    }

    /**
     * Called first in runJob, before the exported flag or sync type is looked at.
     */
    protected abstract void addExportStartProgressUtil();

    public boolean runJob() {
            addExportStartProgressUtil();
            // A null or false exported flag goes to the else branch and overwrites whatever the
            // sync type is; for example, a table with syncType "append" that was never exported is
            // overwritten.
            if(null != tableOptions.getExportOptions().getExported() && tableOptions.getExportOptions().getExported()) {
            // Upper-casing makes the match case-insensitive, so "merge" gives MERGE. A name that
            // is not a SyncMode constant throws IllegalArgumentException rather than reaching the
            // default branch, and a null sync type throws NullPointerException.
            SyncMode syncType = Enum.valueOf(SyncMode.class,
                    tableOptions.getExportOptions().getSyncType().toUpperCase());
            switch (syncType) {
                case APPEND:
                    writer.append(runTimeContext, dataWrapper, baseTable);
                    return true;
                case MERGE:
                    String logMessage = "Started merging of table " + baseTable.getName() + " to "
                            + tableOptions.getExportOptions().getTargetTableName();
                    LOG.info(logMessage);
                    ProgressUtil.addToJobSummary(tableOptions.getJobId(), logMessage);
                    writer.merge(runTimeContext, dataWrapper, baseTable);
                    return true;
                case OVERWRITE:
                    LOG.info("overwrite");
                    writer.overwrite(runTimeContext, dataWrapper, baseTable);
                    return true;
                // Reached only for SyncMode constants other than APPEND, MERGE and OVERWRITE.
                default:
                    LOG.error("SyncType not supported");
                    return false;
            }
        } else {
            LOG.info("overwrite");
            writer.overwrite(runTimeContext, dataWrapper, baseTable);
            return true;
        }
    }

    public boolean postJob() {
        TableDAOImpl tableDAOImpl = new TableDAOImpl();
        Table table=tableDAOImpl.getTable(tableOptions.getTableId());
        // The configuration used for this run becomes the previous one before the flag and
        // watermark are saved together in a single updateTable call.
        table.setPrevExportConfiguration(table.getExportConfiguration());
        table.setExported(true);
        // Stays the previous one (none after an overwrite) when no watermark column is set, the
        // dataset is empty, or the max could not be read.
        table.setLastExportedWatermark(lastExportedWatermark);
        tableDAOImpl.updateTable(table);
        ProgressUtil.addToJobSummary(tableOptions.getJobId(), "Export finished succesfully for table "
                + tableOptions.getExportOptions().getSourceTableName());
        return true;
    }
    
    /**
     * Each call returns a new, empty, mutable map.
     */
    public Map<String, String> getAdditionalExportConfs(){
        return new HashMap<>();
    }

    /**
     * Builds the aggregate map {column -> "max"}, and Spark names the result column "max(column)".
     * For watermark column updated_at, it reads the single row's "max(updated_at)" and keeps its
     * string form. Any exception is logged and swallowed, so preJob still returns true. isEmpty
     * runs a Spark job of its own before the aggregation.
     */
    private void setLastExportedWatermark(Dataset exportDataSet){
        try {
            Map<String, String> maxVals = new HashMap<>();
            String watermarkColumn = tableOptions.getExportOptions().getWatermarkColumn();
            if (StringUtils.isNotEmpty(watermarkColumn) && !exportDataSet.isEmpty()) {
                maxVals.put(watermarkColumn, "max");
                List maxData = exportDataSet.agg(maxVals).collectAsList();

                GenericRowWithSchema maxRow = (GenericRowWithSchema) maxData.get(0);
                // If every watermark value is null, the max is null and toString throws
                // NullPointerException; the catch below then keeps the earlier watermark.
                lastExportedWatermark = maxRow.getAs("max(" + watermarkColumn + ")").toString();
                LOG.info("Last exported watermark: " + lastExportedWatermark);
            }
        } catch (Exception ex){
            // watermark stays at the previous one when it cannot be computed
            LOG.error("Error while computing the last exported watermark", ex);
        }
    }
}
