/*
 * Small static helpers for export jobs: one reads a JSON list of column names out of table
 * details, the other detaches an export listener from a Spark session.
 */
package io.milerix.saas.ingestion.core.job.export.utils;

import io.milerix.saas.ingestion.core.job.export.data.ExportListener;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExportUtil {
    public static final Logger LOG = Logger.getLogger(ExportUtil.class);


    public static List<String> getColumnsAsList(JSONObject tableDetails, String key) {
        List<String> columnsList = new ArrayList<>();
        // A missing key yields null and so an empty list; each element is cast to String, so a
        // non-string entry throws ClassCastException.
        JSONArray columns = (JSONArray) DistJobsUtil.getValueFromJsonObject(tableDetails, key, null);
        if (null != columns) {
            for (Object column : columns) {
                columnsList.add((String) column);
            }
        }
        return columnsList;
    }

    public static void removeExportListener(ExportListener listener, SparkSession spark) {
        spark.sparkContext().removeSparkListener(listener);
    }

}
