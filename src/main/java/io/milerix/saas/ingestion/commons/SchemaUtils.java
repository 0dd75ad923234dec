package io.milerix.saas.ingestion.commons;

import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Table;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.sql.Types;
import java.util.Map;

public class SchemaUtils {

    /**
     * Whether the column is read from the source: not for audit columns (added by ingestion), columns
     * excluded by configuration, or columns marked deleted at the source.
     */
    public static boolean shouldAddColumn(Column column) {
        return column != null
                && !Boolean.TRUE.equals(column.getAuditCol())
                && !Boolean.TRUE.equals(column.getIsExcludedColumn())
                && !Boolean.TRUE.equals(column.getDeleted());
    }

    /**
     * Removes, in place, the columns that a schema crawl does not produce (legacy audit columns); the
     * current audit columns stay, as the crawl adds them too.
     */
    public static void removeNonSourceCols(Map<String, Column> columns) {
        columns.values().removeIf(column -> Boolean.TRUE.equals(column.getLegacyAuditColumn()));
    }

    /**
     * Spark StructType JSON of the table's source-read columns, named by target column name and
     * typed from targetSqlType; columns without a type are left to Spark. Null when there is nothing
     * to declare.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getSchema(Table table) {
        if (table == null || table.getColumns() == null) {
            return null;
        }
        JSONArray fields = new JSONArray();
        for (Column column : table.getColumns()) {
            if (!shouldAddColumn(column) || column.getTargetSqlType() == null) {
                continue;
            }
            JSONObject field = new JSONObject();
            field.put("name", column.getColumnName());
            field.put("type", sparkType(column));
            field.put("nullable", true);
            field.put("metadata", new JSONObject());
            fields.add(field);
        }
        if (fields.isEmpty()) {
            return null;
        }
        JSONObject schema = new JSONObject();
        schema.put("type", "struct");
        schema.put("fields", fields);
        return schema;
    }

    private static String sparkType(Column column) {
        switch (column.getTargetSqlType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "long";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return decimalType(column);
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "binary";
            default:
                return "string";
        }
    }

    // Spark decimals hold 1..38 digits with 0 <= scale <= precision; anything else gets the widest.
    private static String decimalType(Column column) {
        int precision = toInt(column.getTargetPrecision(), 38);
        int scale = toInt(column.getTargetScale(), 18);
        if (precision < 1 || precision > 38 || scale < 0 || scale > precision) {
            precision = 38;
            scale = 18;
        }
        return "decimal(" + precision + "," + scale + ")";
    }

    private static int toInt(String value, int defaultValue) {
        return StringUtils.isNumeric(value) && StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
    }
}
