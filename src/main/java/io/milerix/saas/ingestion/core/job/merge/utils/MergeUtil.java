/*
 * Builds the Spark SQL text and DataFrame pipelines that fold a CDC table into a full-load table,
 * and runs the bookkeeping after a merge. SCD1 keeps the latest value per key and applies deletes,
 * while SCD2 keeps history using active flags and effective and end timestamps. Column lists come
 * from SHOW COLUMNS on each table, and audit column lists come from fixed ordered maps that
 * removeAuditColumns can strip from a column list. The query builders only return strings, so
 * running them and dropping the CDC table is up to the caller. All members are static and share no
 * state.
 */
package io.milerix.saas.ingestion.core.job.merge.utils;

import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlJobProgressUtil;
import io.milerix.saas.ingestion.core.job.merge.data.MergeListener;
import io.milerix.saas.ingestion.core.job.merge.pojo.MergeOptions;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.DistJobType;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.JobExecutionStatus;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public class MergeUtil {


    /**
     * Runs SHOW COLUMNS on database.fullLoadTable and returns the first field of each row, in the
     * order Spark returns them; the whole result is collected to the driver.
     */
    public static List<String> getTargetColumns(MergeOptions mergeOptions, SQLContext sqlContext){
        List<String> columnListFromTargetTable = new ArrayList<String>();
        String columnQuery = "SHOW COLUMNS in  "
                + mergeOptions.getDatabase()
                + "." + mergeOptions.getFullLoadTable();
        Dataset<Row> rows = sqlContext.sql(columnQuery);

        for (Row row : (Row[]) rows.collect()) {
            String column = (String) row.get(0);
            columnListFromTargetTable.add(column);
        }
        return columnListFromTargetTable;
    }

    /**
     * Same as getTargetColumns, but for the CDC table named by the cdcTable argument in
     * mergeOptions' database.
     */
    public static List<String> getSourceColumns(MergeOptions mergeOptions, SQLContext sqlContext, String cdcTable){

        List<String> columnListFromSourceTable = new ArrayList<String>();
        String columnQuery = "SHOW COLUMNS in  "
                + mergeOptions.getDatabase() + "."
                + cdcTable;
        Dataset<Row> rows = sqlContext.sql(columnQuery);

        for (Row row : (Row[]) rows.collect()) {
            String column = (String) row.get(0);
            columnListFromSourceTable.add(column);
        }

        return columnListFromSourceTable;
    }

    /**
     * The match is case-insensitive, so "SCD1" also picks the SCD1 list, while any other value,
     * including null, falls back to the SCD2 list. Order follows map insertion, e.g. scd1 gives
     * [ziw_target_timestamp, ziw_is_deleted].
     */
    public static List<String> getAuditColumns(String type){

        List<String> auditColumns;

        if("scd1".equalsIgnoreCase(type)){
            auditColumns = new ArrayList<>(getSCD1AuditColumnMap().keySet());
        } else{
            auditColumns = new ArrayList<>(getSCD2AuditColumnMap().keySet());
        }

        return auditColumns;
    }

    /**
     * Maps each SCD1 audit column to a SQL default expression; a new map is built on each call, so
     * callers may change it freely.
     */
    public static Map getSCD1AuditColumnMap(){
        Map scd1AuditColumnMap = new LinkedHashMap<String, String>();
        scd1AuditColumnMap.put("ziw_target_timestamp", "CURRENT_TIMESTAMP");
        scd1AuditColumnMap.put("ziw_is_deleted", "false");
        return scd1AuditColumnMap;
    }

    /**
     * Prefixes each audit column with the staged_cdc alias used by getSCD2Query, e.g. scd2 gives
     * staged_cdc.ziw_is_active first, in the same order as getAuditColumns.
     */
    public static List<String> getStagedAuditValueList(String type) {
        List<String> stagedAuditValueList = new ArrayList<String>();
        List<String> auditColumns = getAuditColumns(type);

        for (String auditColumn : auditColumns) {
            stagedAuditValueList.add("staged_cdc." + auditColumn);
        }

        return stagedAuditValueList;
    }

    /**
     * Qualifies each name with the staged_cdc alias, keeping order so it lines up with the
     * unprefixed INSERT column list.
     */
    public static List<String> getStagedColumns(List<String> targetColumnList) {
        List<String> stagedColumnList = new ArrayList<String>();

        for (String targetColumn : targetColumnList) {
            stagedColumnList.add("staged_cdc." + targetColumn);
        }
        return stagedColumnList;
    }

    /**
     * Five SCD2 audit columns with SQL defaults; a new row starts active and not deleted, with an
     * end timestamp 1000 years after the current time.
     */
    public static Map<String, String> getSCD2AuditColumnMap() {
        Map<String, String> scd2AuditColumnMap = new LinkedHashMap<String, String>();
        scd2AuditColumnMap.put("ziw_is_active", "true");
        scd2AuditColumnMap.put("ziw_is_deleted", "false");
        scd2AuditColumnMap.put("ziw_target_timestamp", "CURRENT_TIMESTAMP");
        scd2AuditColumnMap.put("ziw_effective_timestamp", "CURRENT_TIMESTAMP");
        scd2AuditColumnMap.put("ziw_end_timestamp", "(CURRENT_TIMESTAMP  + INTERVAL '1000' YEAR)");
        return scd2AuditColumnMap;
    }

    /**
     * Mutates the caller's list in place; List.remove(Object) drops only the first occurrence of
     * each audit name, and names not present are ignored.
     */
    public static void removeAuditColumns(List targetColumnList, String type) {

        List<String> auditColumns = getAuditColumns(type);
        for (String auditColumn : auditColumns) {
            targetColumnList.remove(auditColumn);
        }

    }

    /**
     * The random UUID makes each application name unique; local[*] runs Spark in-process on all
     * local cores, with Hive support enabled for catalog tables.
     */
    public static SparkSession getSparkSession() {
        SparkConf conf = new SparkConf();
        conf.setAppName("Java Spark SQL data sources example" + UUID.randomUUID().toString())
                .set("spark.sql.orc.enabled", "true");
        conf.setMaster("local[*]");
        return SparkSession.builder().config(conf).enableHiveSupport().getOrCreate();
    }

    public static String getSCD2Query(String database, String fullLoadTable, String cdcTable, List<String> targetColumnList,
                                      boolean deleteColumnExists, String deletedColumn, List<String> deDupColumns, List<String> mergeKeys) {


        List<String> stagedColumnList = getStagedColumns(targetColumnList);

        List<String> auditColumnList = getAuditColumns("scd2");
        List<String> stagedAuditValueList = getStagedAuditValueList("scd2");

        // INSERT columns and VALUES are joined from parallel lists (keys, target columns, audit
        // columns), so each list's order must match its staged_cdc counterpart.
        String targetColumnString = String.join(",", targetColumnList);
        String auditColumnString = String.join(",", auditColumnList);
        String stagedColumnString = String.join(",", stagedColumnList);
        String stagedAuditValueString = String.join(",", stagedAuditValueList);
        // Fully qualified key references, e.g. mergeKeys [id] with database db gives "db.cdc.id"
        // and "db.full.id", packed into a struct so multi-column keys compare as one value.
        String cdcKeyString = mergeKeys.stream().map(key -> database + "." + cdcTable + "." + key).collect(Collectors.joining(","));
        String fullLoadKeyString = mergeKeys.stream().map(key -> database + "." + fullLoadTable + "." + key).collect(Collectors.joining(","));

        StringBuilder sb = new StringBuilder();
        sb.append("MERGE INTO " + database + "." + fullLoadTable + "\n");
        sb.append("USING (\n");
        // Every CDC row keyed by its merge key: it closes the key's active row, or is inserted
        // when the key is new.
        sb.append("  SELECT struct(" + cdcKeyString + ") as mergeKey, " + database + "." + cdcTable + ".*\n");
        sb.append("  FROM " + database + "." + cdcTable + "\n");
        sb.append("  UNION ALL\n");
        // CDC rows whose key has an active target row again, with a null key that never matches,
        // so they are inserted as the new version.
        sb.append("  SELECT NULL as mergeKey, " + database + "." + cdcTable + ".*\n");
        sb.append("  FROM " + database + "." + cdcTable + " JOIN " + database + "." + fullLoadTable + "\n");
        sb.append("  ON struct(" + cdcKeyString + ") = struct(" + fullLoadKeyString + ") \n");
        sb.append("  WHERE " + database + "." + fullLoadTable + "." + "ziw_is_active" + " = true\n");
        sb.append(") staged_cdc\n");
        sb.append("ON struct(" + fullLoadKeyString + ") = mergeKey\n");
        // Only the active version is closed; a key matched only by inactive rows triggers no
        // clause and is not inserted by this branch.
        sb.append("WHEN MATCHED AND " + database + "." + fullLoadTable + "." + "ziw_is_active" + " = true THEN\n");
        sb.append("  UPDATE SET ziw_is_active = false, ziw_end_timestamp = staged_cdc.ziw_effective_timestamp\n");
        sb.append("WHEN NOT MATCHED THEN \n");
        // Inserted rows take their audit values from the staged CDC row, so the CDC table must
        // already carry every SCD2 audit column.
        sb.append("  INSERT(" + String.join(",", mergeKeys) + "," + targetColumnString + "," + auditColumnString + ") \n");
        sb.append("  VALUES(" + String.join(",", getStagedColumns(mergeKeys)) + "," + stagedColumnString + "," + stagedAuditValueString + ")");

        return sb.toString();
    }
    public static String getSCD1Query(String database, String fullLoadTable, String cdcTable, List<String> sourceColumnList,
                                      boolean deleteColumnExists, String deleteColumn, List<String> deDupColumnsList,
                                      List<String> mergeKeys, Boolean runDeDupeOnCDCTable, String watermarkColumn) {

        // SCD1 audit columns are appended after the source columns, so the INSERT copies the CDC
        // row's own target timestamp and delete flag.
        List<String> auditColumnList = getAuditColumns("scd1");

        List<String> allColumnsList = getAllColumnsList(sourceColumnList, auditColumnList);
        List<String> reducedColumnsList = getReducedColumnsList(allColumnsList, deDupColumnsList);

        String reducedColumnString = String.join(", ", reducedColumnsList);
        String mergeKeysString = String.join(",", mergeKeys);
        String mergeKeysMatchingString = getMergeKeysMatchingString(mergeKeys);
        String deDupColumnsString = String.join(",", deDupColumnsList);
        String allColumnString = String.join(",", allColumnsList);
        String latestAllColumnString = getLatestAllColumnString(allColumnsList);
        String updateColumnString = getUpdateColumnString(sourceColumnList);

        // The dedupe flag is passed as the temp-table flag, so when true the CDC name is used
        // without the database prefix.
        StringBuilder cdcSourceQuery = getCDCSourceQuery(
                database,
                cdcTable,
                runDeDupeOnCDCTable
        );

        StringBuilder sb = new StringBuilder();
        sb.append("MERGE INTO " + database + "." + fullLoadTable + " target\n");
        sb.append("USING (\n");
        sb.append(cdcSourceQuery);
        sb.append(") source\n");
        sb.append("ON " + mergeKeysMatchingString + "\n");
        // MERGE clauses are tried in order, so a delete-flagged source row removes the target row
        // before the update clause can apply.
        sb.append("WHEN MATCHED AND source." + deleteColumn + " = true THEN DELETE\n");
        // Updates only when the CDC watermark is not older than the target's, or the target has
        // none; only the source columns are set, leaving audit columns unchanged.
        sb.append("WHEN MATCHED AND (source." + watermarkColumn + " >= target." + watermarkColumn + " OR target." + watermarkColumn + " IS NULL) THEN UPDATE SET " + updateColumnString + "\n");
        // Delete-flagged rows whose key is absent from the target are skipped rather than
        // inserted.
        sb.append("WHEN NOT MATCHED AND source." + deleteColumn + " = false THEN INSERT (" + mergeKeysString + ", " + allColumnString + ") VALUES (" + mergeKeysString + ", " + allColumnString + ")");

        return sb.toString();
    }

    /**
     * Turns each name into a descending sort column in list order, e.g. [ts, seq] gives desc(ts),
     * desc(seq); an empty list yields an empty array.
     */
    public static Column[] getDeDupeColumns(List<String> deDupColumns) {
        Column[] cols = new Column[deDupColumns.size()];
        int i = 0;
        for (String dedupeColumn : deDupColumns) {
            cols[i] = functions.desc(dedupeColumn);
            i++;
        }
        return cols;
    }


    /**
     * Returns a one-line SELECT * from the CDC table followed by a newline, so the caller's
     * closing ") source" starts on its own line. When the flag is true the bare table name
     * resolves through the session's current database or temporary views.
     */
    public static StringBuilder getCDCSourceQuery(
                                                boolean runDeDupeOnCDCTable,
                                                 String database,
                                                 String cdcTable,
                                                 String mergeKeysString,
                                                 String latestAllColumnString,
                                                 String reducedColumnString,
                                                 String deDupColumnsString) {
        StringBuilder sb = new StringBuilder();
        if(runDeDupeOnCDCTable) {
            sb = new StringBuilder("  SELECT * FROM ").append(cdcTable);
        } else {
            sb = new StringBuilder("  SELECT * FROM ").append(database).append(".").append(cdcTable);
        }
        sb.append("\n");
        return sb;
    }

    /**
     * Same SELECT as the other overload: a bare name when isTempTable is true, otherwise
     * database.cdcTable.
     */
    public static StringBuilder getCDCSourceQuery(String database,
                                                String cdcTable,
                                                boolean isTempTable) {
        StringBuilder sb = new StringBuilder();
        if(isTempTable) {
            sb = new StringBuilder("  SELECT * FROM ").append(cdcTable);
        } else {
            sb = new StringBuilder("  SELECT * FROM ").append(database).append(".").append(cdcTable);
        }
        sb.append("\n");
        return sb;
    }

    /**
     * Aliases each column back to its own name from the latest alias, e.g. [a, b] gives " latest.a
     * as a, latest.b as b".
     */
    protected static String getLatestAllColumnString(List<String> allColumnsList) {
        return allColumnsList.stream().map(allColumn -> " latest." + allColumn + " as " + allColumn)
                .collect(Collectors.joining(","));
    }

    /**
     * ANDs one equality per key, e.g. [id, region] gives "source.id = target.id and source.region
     * = target.region".
     */
    protected static String getMergeKeysMatchingString(List<String> mergeKeys) {
        return mergeKeys.stream().map(mergeKey -> "source." + mergeKey + " = " + "target." + mergeKey)
                .collect(Collectors.joining(" and "));
    }

    /**
     * Builds the SET list, e.g. [name, age] gives "name = source.name,age = source.age".
     */
    private static String getUpdateColumnString(List<String> sourceColumnList) {
        return sourceColumnList.stream().map(sourceColumn -> sourceColumn + " = source." + sourceColumn)
                .collect(Collectors.joining(","));
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated column name, and the resulting
     * map keeps no order.
     */
    protected static Map<String, String> getPrefixSourceMap(List<String> columnList) {
        return columnList.stream().collect(Collectors.toMap(Function.identity(), MergeUtil::addSourcePrefix));
    }

    /**
     * Returns a new list with the source columns followed by the audit columns; duplicates are
     * kept.
     */
    protected static List<String> getAllColumnsList(List<String> sourceColumnList, List<String> auditColumnList) {
        List<String> allColumnList = new ArrayList<>(sourceColumnList);
        allColumnList.addAll(auditColumnList);
        return allColumnList;
    }

    /**
     * Works on a copy; removeAll drops every occurrence of each dedupe column.
     */
    protected static List<String> getReducedColumnsList(List<String> allColumnList, List<String> deDupColumnList) {
        List<String> reducedColumnsList = new ArrayList<>(allColumnList);
        reducedColumnsList.removeAll(deDupColumnList);
        return reducedColumnsList;
    }

    /**
     * The DataFrame form of SCD2: unchanged rows, plus closed copies of the superseded active
     * rows, plus every CDC row as a new version. Only the first merge key is used.
     */
    public static Dataset getSCD2Dataset(Dataset fullLoadDataset,
                                         Dataset cdcDataset,
                                         List<String> mergeKeys) {
        String mergeKey = mergeKeys.get(0);
        Dataset partialCDC = cdcDataset.select(mergeKey,
                "ziw_effective_timestamp", "ziw_is_active")
                .withColumnRenamed("ziw_effective_timestamp", "ziw_end_timestamp");
        // Builds closed copies of the active rows whose key appears in the CDC. The end timestamp
        // comes from the CDC effective timestamp, and is_active is forced to false, since the filter
        // leaves only active rows.
        Dataset partialFullCDCJoin = fullLoadDataset
                .where(fullLoadDataset.col("ziw_is_active").equalTo(1))
                .drop("ziw_end_timestamp", "ziw_is_active")
                .join(partialCDC, mergeKey)
                .withColumn("ziw_is_active", functions.lit(false));
        // Anti-joins with active-only matching, so it keeps every inactive row and only the active
        // rows whose key has no CDC row.
        Dataset unchangedFull = fullLoadDataset
                .join(cdcDataset, fullLoadDataset.col(mergeKey)
                        .equalTo(cdcDataset.col(mergeKey))
                        .and(fullLoadDataset.col("ziw_is_active").equalTo(1)), "left_anti");

        // Each show() runs a Spark job and prints up to 20 rows of that intermediate result.
        partialCDC.show();
        partialFullCDCJoin.show();
        unchangedFull.show();

        // unionByName matches columns by name, so the join's column order does not matter.
        Dataset mergedDataset = unchangedFull.unionByName(partialFullCDCJoin)
                .unionByName(cdcDataset);
        return mergedDataset;
    }

    public static Dataset getSCD1Dataset(Dataset fullLoadDataset,
                                         Dataset cdcDataset,
                                         List<String> mergeKeys) {
        // Only the first merge key is used; the full-load column order is captured because union
        // below matches columns by position.
        String mergeKey = mergeKeys.get(0);
        Seq<String> fullLoadColumns = JavaConverters.asScalaBufferConverter(Arrays.asList(fullLoadDataset.columns())).asScala().toSeq();
        // Finds the latest ziw_target_timestamp per key; the rename undoes Spark's generated
        // aggregate column name.
        Dataset uniqueCDC = cdcDataset.groupBy(cdcDataset.col(mergeKey))
                .agg(functions.max("ziw_target_timestamp"))
                .withColumnRenamed("max(ziw_target_timestamp)", "ziw_target_timestamp");
        // The join on key and max timestamp keeps each key's latest CDC rows, ties included, and
        // drops the key when that latest row is a delete. For example, key 7 with a live row and a
        // later deleted row ends up with none.
        uniqueCDC = cdcDataset
                .join(uniqueCDC, JavaConverters.asScalaBufferConverter(Arrays.asList(mergeKey, "ziw_target_timestamp"))
                        .asScala().toSeq())
                .where(cdcDataset.col("ziw_is_deleted").equalTo(0))
                .select(fullLoadColumns.apply(0),
                        fullLoadColumns.slice(1, fullLoadColumns.size()).toSeq());
        // Removes every full-load row whose key appears in any CDC row, deleted or not, so a
        // deleted key disappears from the result entirely.
        Dataset unchangedFull = fullLoadDataset
                .join(cdcDataset, fullLoadDataset.col(mergeKey)
                        .equalTo(cdcDataset.col(mergeKey)), "left_anti");

        return unchangedFull.union(uniqueCDC);
    }

    /**
     * IF EXISTS makes the drop a no-op when the CDC table is already gone; this only builds the
     * statement.
     */
    public static String getDeleteCDCQuery(String database, String cdcTable) {
        String deleteQuery = "DROP TABLE IF EXISTS " + database + "." + cdcTable;
        return deleteQuery;
    }

    /**
     * Must be given the same listener instance that configureMergeListener registered.
     */
    public static void removeMergeListener(MergeListener listener,
                                           SparkSession spark) {
        spark.sparkContext().removeSparkListener(listener);
    }

    public static void configureMergeListener(MergeListener listener,
                                              SparkSession spark) {
        spark.sparkContext().addSparkListener(listener);
    }

    /**
     * Governor state is updated first, whatever the job status. Batch merges also count the
     * full-load table even when the job failed, and delta merges report zero. A failed merge
     * records FAILED metrics and a summary line before throwing, so the caller's job fails after
     * the bookkeeping is done.
     */
    public static void postMergeActions(TableOptions tableOptions,
                                        boolean jobStatus,
                                        SparkSession spark, boolean isBatchJobMerge) {
        updateGovernorStateAfterMerge(tableOptions, isBatchJobMerge);
        long rowCount = 0;
        if(isBatchJobMerge) {
            rowCount = getRowCountAfterMerge(tableOptions, spark);
        }
        if(jobStatus) {
            if(isBatchJobMerge) {
                CrawlJobProgressUtil.setTableRowCount(tableOptions.getTableId(), rowCount);
                CrawlJobProgressUtil.insertIngestionMetrics(tableOptions,
                        JobExecutionStatus.SUCCEEDED.name(), rowCount, DistJobType.MERGE);
            }
            ProgressUtil.addToJobSummary(tableOptions.getJobId(), "Merge completed for table "
                    + tableOptions.getMergeOptions().getFullLoadTable());
        } else {
            if(isBatchJobMerge) {
                CrawlJobProgressUtil.insertIngestionMetrics(tableOptions,
                        JobExecutionStatus.FAILED.name(), rowCount, DistJobType.MERGE);
            }
            ProgressUtil.addToJobSummary(tableOptions.getJobId(), "Merge failed for table "
                    + tableOptions.getMergeOptions().getFullLoadTable());
            throw new RuntimeException("Merge JOB Failed");
        }
    }

    /**
     * Batch merges mark the table switch as complete, and delta merges mark the delta merge as
     * complete.
     */
    public static void updateGovernorStateAfterMerge(TableOptions tableOptions,
                                                     boolean isBatchJobMerge) {
        if(isBatchJobMerge) {
            Governor.tableSwitchCompleted(tableOptions.getJobId(), tableOptions.getTableId());
        } else {
            Governor.tableMergeDeltaCompleted(tableOptions.getJobId(), tableOptions.getTableId());
        }
    }

    /**
     * count(*) returns a single row; the loop keeps the last value, so an empty result gives 0.
     */
    private static long getRowCountAfterMerge(TableOptions tableOptions, SparkSession spark) {
        List<Row> resultSet = spark.sql("Select count(*) as recordCount from "
                + tableOptions.getMergeOptions().getDatabase() + "." + tableOptions.getMergeOptions().getFullLoadTable()).collectAsList();
        long records = 0;
        for (Row row: resultSet) {
            records = row.<Long>getAs("recordCount");
        }
        return records;
    }

    /**
     * Formats the Date as 14 digits, year through second, and joins that onto the base path.
     */
    public static String getCDCPath(String cdcBasePath, Date timestamp) {
        return IWSaasPathUtil.getJoinedPath(cdcBasePath, getTimestamp(timestamp));
    }

    /**
     * Uses the timestamp string as given, so it must already be in the folder format the Date
     * overload produces.
     */
    public static String getCDCPath(String cdcBasePath, String timestamp) {
        return IWSaasPathUtil.getJoinedPath(cdcBasePath, timestamp);
    }

    /**
     * Builds a new formatter on each call with the yyyyMMddHHmmss pattern.
     */
    private static String getTimestamp(Date tableTimestamp) {
        String pattern = "yyyyMMddHHmmss";
        return new IWDateTimeFormatterWrapper(pattern, IWDateTimeFormatters.SIMPLE)
                .format(tableTimestamp);
    }

    /**
     * Used by getPrefixSourceMap to qualify a column with the MERGE source alias.
     */
    private static String addSourcePrefix(String column) {
        return "source." + column;
    }
}
