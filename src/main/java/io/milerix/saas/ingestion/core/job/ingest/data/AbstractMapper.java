/*
 * Abstract serializable base for mappers that apply a custom schema to Rows one partition at a
 * time. It holds the schema, the per-field parse formats, the null-value token, and where error
 * records go and how many to cache. Subclasses supply the partition function, the format lookup
 * and the JSON form of an error record.
 */
package io.milerix.saas.ingestion.core.job.ingest.data;

import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONObject;

public abstract class AbstractMapper implements Serializable{
    public static final Logger LOG = Logger.getLogger(AbstractMapper.class);
    protected IWFS fs;
    protected StructType customSchema;
    protected Map<String, String> parseFormatMap;
    protected String errorRecordPath;
    protected Integer errorRecordCacheCount;
    protected String nullValue;

    /**
     * Leaves fs null; use the other constructor when the mapper needs file-system access.
     */
    public AbstractMapper(String errorRecordPath, StructType customSchema, Map<String,
            String> parseFormatMap, Integer errorRecordCacheCount, String nullValue) {
        this.customSchema = customSchema;
        this.parseFormatMap = parseFormatMap;
        this.errorRecordPath = errorRecordPath;
        this.errorRecordCacheCount = errorRecordCacheCount;
        this.nullValue = nullValue;
    }

    public AbstractMapper(IWFS fs, String errorRecordPath, StructType customSchema, Map<String,
            String> parseFormatMap, Integer errorRecordCacheCount, String nullValue) {
        this.customSchema = customSchema;
        this.parseFormatMap = parseFormatMap;
        this.errorRecordPath = errorRecordPath;
        this.errorRecordCacheCount = errorRecordCacheCount;
        this.nullValue = nullValue;
        this.fs = fs;
    }

    /**
     * Subclasses return the function Spark applies to each partition of rows.
     */
    public abstract MapPartitionsFunction<Row, Row> applySchemaToRows();
    protected abstract String getFormat(Map<String, String> formats, String fieldName, DataType dataType, String defaultFormat);
    protected abstract JSONObject getErrorRecord(Row row, Exception e);
}
