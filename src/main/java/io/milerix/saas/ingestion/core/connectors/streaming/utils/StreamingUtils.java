/*
 * Reads Kafka-style fields from fixed Row columns 1 to 5, leaving column 0 unread, and decides
 * whether merging by micro-batch count is enabled.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.utils;

import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Timestamp;

import org.apache.spark.sql.Row;

public class StreamingUtils {
    public static String getMessageFromRow(Row row)  {
        return row.getString(1);
    }

    public static String getTopicFromRow(Row row)  {
        return row.getString(2);
    }

    public static String getPartitionFromRow(Row row){
        return row.getString(3);
    }

    public static String getOffsetFromRow(Row row) {
        return row.getString(4);
    }

    public static Timestamp getTimestampFromRow(Row row) {
        return row.getTimestamp(5);
    }

    public static boolean isConfiguredForMergeBasedOnMicrobatch(Table.Configuration configuration) {
        Long batchThreshold = configuration.getNumberOfBatchesBeforeMerge();
        // A null or zero threshold disables batch-based merging; any other value, such as 5,
        // enables it.
        if(null == batchThreshold || 0 == batchThreshold) {
            return false;
        }
        return true;
    }
}
