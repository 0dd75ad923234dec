/*
 * Converts text field values into typed Spark values according to each StructField's data type.
 * Two parallel paths share the same null rule and numeric parsers. cast and getCastedValue yield
 * Spark's internal forms: UTF8String, epoch microseconds for timestamps and day counts for dates.
 * castToRow and getCastedValueToRow yield String, java.sql.Timestamp and java.sql.Date for
 * building rows. A date or timestamp column uses its own formatter from parseFormats when present,
 * otherwise the default one. Every parse failure is rethrown as a RuntimeException naming the
 * column and the value.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.unsafe.types.UTF8String;

/**
 * Under Java serialization every field is written with an instance, so the map and formatter
 * objects supplied must be serializable as well.
 */
public class TypeCast implements Serializable {

    public static final Logger LOG = Logger.getLogger(TypeCast.class);

    /**
     * Per-column formatter overrides keyed by exact field name. One map serves both date and
     * timestamp columns, and the constructor stores the caller's map itself.
     */
    private Map<String, IWDateTimeFormatterWrapper> parseFormats;
    private final IWDateTimeFormatterWrapper defaultTimestampFormat;
    private final IWDateTimeFormatterWrapper defaultDateFormat;

    /**
     * No argument is checked. A null parseFormats throws at containsKey on the first date or
     * timestamp column.
     */
    public TypeCast(final Map<String, IWDateTimeFormatterWrapper> parseFormats, final IWDateTimeFormatterWrapper defaultTimestampFormat, final IWDateTimeFormatterWrapper defaultDateFormat) {
        this.parseFormats = parseFormats;
        this.defaultTimestampFormat = defaultTimestampFormat;
        this.defaultDateFormat = defaultDateFormat;
    }

    public Object cast(final StructField field, final String datum, final String nullValue, final String nanValue, final String negativeInfinity, final String positiveInfinity) {
        // A datum equal to nullValue ignoring case, or a null or empty datum, becomes null. For
        // example, with nullValue "NULL" the text "null" is a null. A blank such as " " is not
        // empty, so it goes on to parsing, where an integer column trims it to "" and fails.
        if (StringUtils.equalsIgnoreCase(datum, nullValue) || StringUtils.isEmpty(datum)) {
            if (!field.nullable()) {
                throw new RuntimeException("null value found but field " + field.name() + " is not nullable.");
            }
            return null;
        }
        final DataType type = field.dataType();
        String columnName = field.name();
        return getCastedValue(datum, nanValue, negativeInfinity, positiveInfinity, type, columnName);
    }

    public Object getCastedValue(String datum, String nanValue, String negativeInfinity, String positiveInfinity, DataType type, String columnName) {
        // Decimal columns are matched by a type name containing "decimal", so one test catches
        // every precision and scale. Any type outside this list, such as binary or arrays, throws.
        // The null checks inside the helpers only matter when this public method is called
        // directly with a null datum.
        if (type.sameType(DataTypes.ByteType)) {
            return getByte(datum, columnName);
        } else if (type.sameType(DataTypes.ShortType)) {
            return getShort(datum, columnName);
        } else if (type.sameType(DataTypes.IntegerType)) {
            return getInt(datum, columnName);
        } else if (type.sameType(DataTypes.LongType)) {
            return getLong(datum, columnName);
        } else if (type.sameType(DataTypes.FloatType)) {
            return getFloat(datum, nanValue, negativeInfinity, positiveInfinity, columnName);
        } else if (type.sameType(DataTypes.DoubleType)) {
            return getDouble(datum, nanValue, negativeInfinity, positiveInfinity, columnName);
        } else if (type.sameType(DataTypes.BooleanType)) {
            return getBool(datum, columnName);
        } else if (StringUtils.containsIgnoreCase(type.typeName(), "decimal")) {
            return getDecimal(datum, type, columnName);
        } else if (type.sameType(DataTypes.DateType)) {
            return getDate(datum, columnName);
        } else if (type.sameType(DataTypes.TimestampType)) {
            return getTimestamp(datum, columnName);
        } else if (type.sameType(DataTypes.StringType)) {
            return getUTF8String(datum, columnName);
        } else {
            throw new RuntimeException("Unsupported type " + type.typeName());
        }
    }

    /**
     * Row path for string columns: the text stays a plain String and is not trimmed.
     */
    private Object getString(String datum, String columName) {
        try {
            return String.valueOf(datum);
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.StringType.typeName(), e);
        }
    }

    /**
     * Internal path for string columns. The text is wrapped as UTF8String without trimming, so
     * leading and trailing spaces are kept.
     */
    private Object getUTF8String(String datum, String columName) {
        try {
            return UTF8String.fromString(datum);
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.StringType.typeName(), e);
        }
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Text such as "200", outside -128 to 127, fails and
     * is reported through getException.
     */
    private Object getByte(String datum, String columName) {
        try {
            if (datum == null) {
                return null;
            }
            return Byte.parseByte(datum.trim());
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.ByteType.typeName(), e);
        }
    }

    /**
     * Same trim-then-parse rule as getByte, with the short range of -32768 to 32767.
     */
    private Object getShort(String datum, String columName) {
        try {
            if (datum == null) {
                return null;
            }
            return Short.parseShort(datum.trim());
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.ShortType.typeName(), e);
        }
    }

    /**
     * Same trim-then-parse rule, with the long range. Text such as "1.0" fails rather than being
     * truncated.
     */
    private Object getLong(String datum, String columName) {
        try {
            if (datum == null) {
                return null;
            }
            return Long.parseLong((datum.trim()));
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.LongType.typeName(), e);
        }
    }

    /**
     * Boolean.parseBoolean never throws. Only "true", in any case, gives true, and any other text,
     * such as "yes" or "1", becomes false rather than an error.
     */
    private Object getBool(String datum, String columName) {
        try {
            if (datum == null) {
                return null;
            }
            return Boolean.parseBoolean(datum.trim());
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.BooleanType.typeName(), e);
        }
    }

    /**
     * "3000000000" is beyond the int range, so it fails instead of wrapping around.
     */
    private Object getInt(String datum, String columName) {
        try {
            if (datum == null) {
                return null;
            }
            return Integer.parseInt(datum.trim());
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.IntegerType.typeName(), e);
        }
    }

    private Object getTimestamp(String datum, String columName) {
        // The formatter's result is taken as epoch milliseconds and scaled by 1000, so a parse
        // result of 1,500 becomes 1,500,000.
        IWDateTimeFormatterWrapper parseFormat = defaultTimestampFormat;
        if (parseFormats.containsKey(columName)) {
            parseFormat = parseFormats.get(columName);
        }
        try {
            // Spark's internal timestamp representation is in microseconds
            return parseFormat.parse(datum) * 1000L;
        } catch (Exception e) {
            return getException(datum, columName, parseFormat.getPattern(), DataTypes.TimestampType.typeName(), e);
        }
    }

    /**
     * Milliseconds become microseconds and then a day number in the JVM's default time zone, so
     * the stored date depends on that zone. For example, a parse result of 86,400,000 ms is day 1
     * in UTC. In a zone five hours behind UTC the same instant is 19:00 on the previous day, so it
     * is day 0.
     */
    private Object getDate(String datum, String columName) {
        IWDateTimeFormatterWrapper parseFormat = defaultDateFormat;
        if (parseFormats.containsKey(columName)) {
            parseFormat = parseFormats.get(columName);
        }
        try {
            // microsToDays turns epoch microseconds into the day count Spark stores for DateType.
            return DateTimeUtils.microsToDays(parseFormat.parse(datum) * 1000L, java.time.ZoneId.systemDefault());
        } catch (Exception e) {
            return getException(datum, columName, parseFormat.getPattern(), DataTypes.DateType.typeName(), e);
        }
    }

    /**
     * Commas are stripped first, so "1,234.50" parses as 1234.50 and "1,5" becomes 15. The type is
     * rebuilt from its JSON to read its precision and scale. Any exception Decimal.apply raises
     * for them, or for a null datum, is reported as a parse error.
     */
    private Object getDecimal(String datum, DataType type, String columName) {
        try {
            BigDecimal bigDecimal = new BigDecimal(datum.replaceAll(",", ""));
            DecimalType dt = (DecimalType) org.apache.spark.sql.types.DataType.fromJson(type.json());
            return Decimal.apply(bigDecimal, dt.precision(), dt.scale());
        } catch (Exception e) {
            return getException(datum, columName, null, "Decimal", e);
        }
    }

    /**
     * Markers are compared after trimming and ignoring case, in the order NaN, negative infinity,
     * positive infinity, so the earlier one wins when two share the same text. For example, with
     * nanValue "nan" the text " NaN " gives Float.NaN. Any other text goes to Float.parseFloat,
     * which itself accepts "NaN" and "Infinity".
     */
    private Object getFloat(String datum, String nanValue, String negativeInfinity, String positiveInfinity, String columName) {
        try {
            if (datum == null) {
                return null;
            } else if (isNANValue(datum.trim(), nanValue)) {
                return Float.NaN;
            } else if (isInfValue(datum.trim(), negativeInfinity)) {
                return Float.NEGATIVE_INFINITY;
            } else if (isInfValue(datum.trim(), positiveInfinity)) {
                return Float.POSITIVE_INFINITY;
            }
            return Float.parseFloat((datum.trim()));
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.FloatType.typeName(), e);
        }
    }

    /**
     * Same marker order and rules as getFloat, producing double values.
     */
    private Object getDouble(String datum, String nanValue, String negativeInfinity, String positiveInfinity, String columName) {
        try {
            if (datum == null) {
                return null;
            } else if (isNANValue(datum.trim(), nanValue)) {
                return Double.NaN;
            } else if (isInfValue(datum.trim(), negativeInfinity)) {
                return Double.NEGATIVE_INFINITY;
            } else if (isInfValue(datum.trim(), positiveInfinity)) {
                return Double.POSITIVE_INFINITY;
            }
            return Double.parseDouble((datum.trim()));
        } catch (Exception e) {
            return getException(datum, columName, null, DataTypes.DoubleType.typeName(), e);
        }
    }

    // Always throws; the return type only lets callers write "return getException(...)"
    private RuntimeException getException(String datum, String columName, String parseFormat, String dataType, Exception e) {
        // A column age with the value abc gives "Error while parsing column: age with value: abc
        // as  integer". The format part appears only when a pattern is passed, and the cause is
        // kept.
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Error while parsing column").append(": ").append(columName);
        errorMessage.append(" with value: ").append(datum);
        if (StringUtils.isNotEmpty(parseFormat)) {
            errorMessage.append(" using format: ").append(parseFormat);
        }
        errorMessage.append(" as  ").append(dataType);
        throw new RuntimeException(errorMessage.toString(), e);
    }

    /**
     * Case-insensitive equality with the configured marker. A null marker matches only a null
     * datum, which the callers have already ruled out.
     */
    private boolean isInfValue(String datum, String infValue) {
        if (StringUtils.equalsIgnoreCase(datum, infValue)) {
            return true;
        }
        return false;
    }

    private boolean isNANValue(String datum, String nanValue) {
        if (StringUtils.equalsIgnoreCase(datum, nanValue)) {
            return true;
        }
        return false;
    }

    /**
     * Same null and nullability rule as cast; only the type dispatch differs.
     */
    public Object castToRow(final StructField field, final String datum, final String nullValue, final String nanValue, final String negativeInfinity, final String positiveInfinity) {
        if (StringUtils.equalsIgnoreCase(datum, nullValue) || StringUtils.isEmpty(datum)) {
            if (!field.nullable()) {
                throw new RuntimeException("null value found but field " + field.name() + " is not nullable.");
            }
            return null;
        }
        final DataType type = field.dataType();
        String columnName = field.name();
        return getCastedValueToRow(datum, nanValue, negativeInfinity, positiveInfinity, type, columnName);
    }

    public Object getCastedValueToRow(String datum, String nanValue, String negativeInfinity, String positiveInfinity, DataType type, String columnName) {
        // Mirrors getCastedValue branch for branch. Only the date, timestamp and string branches
        // call different helpers.
        if (type.sameType(DataTypes.ByteType)) {
            return getByte(datum, columnName);
        } else if (type.sameType(DataTypes.ShortType)) {
            return getShort(datum, columnName);
        } else if (type.sameType(DataTypes.IntegerType)) {
            return getInt(datum, columnName);
        } else if (type.sameType(DataTypes.LongType)) {
            return getLong(datum, columnName);
        } else if (type.sameType(DataTypes.FloatType)) {
            return getFloat(datum, nanValue, negativeInfinity, positiveInfinity, columnName);
        } else if (type.sameType(DataTypes.DoubleType)) {
            return getDouble(datum, nanValue, negativeInfinity, positiveInfinity, columnName);
        } else if (type.sameType(DataTypes.BooleanType)) {
            return getBool(datum, columnName);
        } else if (StringUtils.containsIgnoreCase(type.typeName(), "decimal")) {
            return getDecimal(datum, type, columnName);
        } else if (type.sameType(DataTypes.DateType)) {
            return getDateType(datum, columnName);
        } else if (type.sameType(DataTypes.TimestampType)) {
            return getTimestampType(datum, columnName);
        } else if (type.sameType(DataTypes.StringType)) {
            return getString(datum, columnName);
        } else {
            throw new RuntimeException("Unsupported type " + type.typeName());
        }
    }

    /**
     * The parsed epoch milliseconds go straight into java.sql.Timestamp, without the scaling by
     * 1000 that getTimestamp applies.
     */
    private Object getTimestampType(String datum, String columName) {
        IWDateTimeFormatterWrapper parseFormat = defaultTimestampFormat;
        if (parseFormats.containsKey(columName)) {
            parseFormat = parseFormats.get(columName);
        }
        try {
            return new Timestamp(parseFormat.parse(datum));
        } catch (Exception e) {
            return getException(datum, columName, parseFormat.getPattern(), DataTypes.TimestampType.typeName(), e);
        }
    }

    /**
     * The milliseconds go into java.sql.Date unchanged, with no time zone conversion to a day
     * number as in getDate. Any time of day the format yields stays in the object.
     */
    private Object getDateType(String datum, String columName) {
        IWDateTimeFormatterWrapper parseFormat = defaultDateFormat;
        if (parseFormats.containsKey(columName)) {
            parseFormat = parseFormats.get(columName);
        }
        try {
            return new Date(parseFormat.parse(datum));
        } catch (Exception e) {
            return getException(datum, columName, parseFormat.getPattern(), DataTypes.DateType.typeName(), e);
        }
    }

}
