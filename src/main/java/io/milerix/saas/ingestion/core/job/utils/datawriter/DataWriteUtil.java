/*
 * Static helpers for the writers: a watermark type check on a Spark schema, and the partition
 * column list for target and archive tables. Three builders append SQL statements to a caller's
 * list, for creating a database, dropping a table and repairing partitions. The builders only add
 * strings, and running the statements is left to the caller. Each helper logs any exception and
 * rethrows it as RuntimeException.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.TimestampType;
import org.json.simple.JSONObject;

/**
 * Util class for Data Writer.
 *
 * **/
public class DataWriteUtil {

    public static final Logger LOG = Logger.getLogger(DataWriteUtil.class);
    /**
     * Check for Time stamp based water mark column value
     */
    public static boolean isTimeStampBasedWaterMark(StructField[] fields, String waterMarkColumn) {
        try {
            boolean isTimestampBasedWaterMarkColumn = false;
            // The name match ignores case and requires a timestamp or date type. A field with the
            // same name but another type does not stop the search, and an empty array gives false.
            for (StructField fld : fields) {
                if ((fld.name().equalsIgnoreCase(waterMarkColumn))
                        && (fld.dataType() instanceof TimestampType || fld.dataType() instanceof DateType)) {
                    isTimestampBasedWaterMarkColumn = true;
                    break;
                }
            }
            return isTimestampBasedWaterMarkColumn;
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    public static List<String> getPartitionColumns(List<JSONObject> partitionColumns,
                                                   boolean isPartitionedTable, boolean isArchive) {
        try {
            List<String> tablePartitionColumns = new ArrayList<>();

            // For archives, the timestamp column always comes first, even when the table is not
            // otherwise partitioned.
            if(isArchive){
                tablePartitionColumns.add("ziw_target_timestamp");
            }

            if (isPartitionedTable) {
                // Keys without a partitionColumn entry are skipped; a null list on a partitioned
                // table fails and comes back as RuntimeException.
                for (JSONObject partitionKey : partitionColumns) {
                    if (partitionKey.containsKey("partitionColumn")) {
                        tablePartitionColumns.add((String) partitionKey.get("partitionColumn"));
                    }
                }
            }
            return tablePartitionColumns;
        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    public static void createTargetSchema(String schemaName,List<String> sqls){
        try{
            // Nothing is added when the schema name is null or empty.
            if (StringUtils.isNotEmpty(schemaName))
                sqls.add("create database if not exists " + schemaName);
        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    public static void dropTableIfExists(String schemaName, String targetTableName, List<String> sqls){
        try{
            // An empty or null schema name leaves the table name unqualified.
            if (StringUtils.isNotEmpty(schemaName))
                targetTableName = schemaName + "." + targetTableName;
            sqls.add("drop table if exists " + targetTableName);
        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    public static void addPartitions(String schemaName, String targetTableName,List<String> sqls){
        try{
            if (StringUtils.isNotEmpty(schemaName))
                targetTableName = schemaName + "." + targetTableName;

            // Registers the partition directories found under the table's location in the
            // metastore.
            sqls.add("MSCK REPAIR TABLE " + targetTableName);
        }catch (Exception e){
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }
}
