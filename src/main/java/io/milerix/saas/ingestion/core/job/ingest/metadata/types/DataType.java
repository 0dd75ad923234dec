/*
 * Describes the type of one field or tree node in ingestion metadata. Each type has a JDBC type
 * code, a type name, a category and a priority, plus precision, scale, an optional date format and
 * parser, node identity, target mapping and free-form properties. Static factories build each
 * primitive type and the array, map and struct subclasses, and get(...) maps a JDBC code to one of
 * those factories. getCommonDataType merges the type seen now with the one seen before: it
 * recurses into struct fields and array elements, widens decimals and otherwise lets the higher
 * priority within a category win. Tree fields are filled afterwards through toTreeNode or the
 * setters.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata.types;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;

import java.io.Serializable;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DataType implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(DataType.class);

    private final String type;
    /**
     * Used by get(...), isStruct and isArray to pick the kind of type; it is final, unlike
     * targetSqlType, which can be changed later.
     */
    private final int sqlType;
    private final String category;
    /**
     * Ranks types within one category: getCommonDataType keeps the higher one, so INT (0) merged
     * with BIGINT (1) gives BIGINT. On a tie it keeps the previous type.
     */
    private final int priority;
    /**
     * Zero until set. getCommonDataType reads scale and precision only when both sides are
     * DECIMAL, using precision minus scale as the number of digits left of the point.
     */
    private int scale;
    private int precision;
    private String format;

    /**
     * Set only when a DATE or TIMESTAMP factory gets a non-empty format and relaxed is false;
     * otherwise null, so readers must handle a missing parser. The copy constructor and clone
     * share the same parser instance.
     */
    private IWDateTimeFormatterWrapper dateParser;
    private boolean isMixedElementTextContent, isRecursiveDataTextContent;
    /**
     * Tree position given by toTreeNode or the setters. Both take part in equals and hashCode, so
     * the same type at two nodes compares unequal.
     */
    private long id, parentId;
    private String nodeName, targetName;

    public HashMap<String, String> getProps() {
        return props;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setProps(HashMap<String, String> props) {
        this.props = props;
    }

    /**
     * Extra key/value settings read by getProp and written by addProp. They are left out of equals
     * and hashCode, and clone hands the same map to the copy, so adding to one shows in the other.
     */
    private HashMap<String, String> props = new HashMap<>();

    /**
     * targetSqlType starts equal to sqlType in the protected constructor, while targetPrecision
     * and targetScale start at 0 until set.
     */
    private int targetSqlType, targetPrecision, targetScale;

    /**
     * Set only through the five-argument toTreeNode or setMapKey; not part of equals, hashCode,
     * the copy constructor or clone.
     */
    private boolean isMapKey = false;

    public void setTargetName(String targetName) {
        this.targetName = targetName;

        // Names with special characters, as MetaCrawlUtils judges them, are stored in renamed
        // form, so getTargetName can differ from the argument. toTreeNode stores its name without
        // this step.
        if(targetName != null && MetaCrawlUtils.hasSpecialCharacters(targetName)) {
            this.targetName = MetaCrawlUtils.rename(targetName);
        }
    }

    // The sqlType values below are JDBC type codes.
    public static DataType getInt() {
        // Numeric priorities run TINYINT -2, SMALLINT -1, INT 0, BIGINT 1, FLOAT 2, DOUBLE 3,
        // DECIMAL 4, so a numeric merge keeps whichever side is later in this order.
        return new DataType("INT", Types.INTEGER, "NUMERIC", 0);
    }

    public static DataType getSmallInt() {
        return new DataType("SMALLINT", Types.SMALLINT, "NUMERIC", -1);
    }

    public static DataType getTinyInt() {
        return new DataType("TINYINT", Types.TINYINT, "NUMERIC", -2);
    }

    public static DataType getBigInt() {
        return new DataType("BIGINT", Types.BIGINT, "NUMERIC", 1);
    }

    public static DataType getFloat() {
        // FLOAT carries the REAL code, which get(...) maps back here; the sized overloads only add
        // precision and scale.
        return new DataType("FLOAT", Types.REAL, "NUMERIC", 2);
    }

    public static DataType getFloat(int precision, int scale) {
        DataType dt = new DataType("FLOAT", Types.REAL, "NUMERIC", 2);
        dt.setPrecision(precision);
        dt.setScale(scale);
        return dt;
    }

    public static DataType getDouble() {
        return new DataType("DOUBLE", Types.DOUBLE, "NUMERIC", 3);
    }

    public static DataType getDouble(int precision, int scale) {
        DataType dt = new DataType("DOUBLE", Types.DOUBLE, "NUMERIC", 3);
        dt.setPrecision(precision);
        dt.setScale(scale);
        return dt;
    }


    public static DataType getDecimal(int precision, int scale) {
        DataType decimal = new DataType("DECIMAL", Types.DECIMAL, "NUMERIC", 4);
        decimal.setPrecision(precision);
        decimal.setScale(scale);
        return decimal;
    }


    public static DataType getDecimal() {
        // Default is DECIMAL(38, 18), which leaves 20 digits before the point.
        return getDecimal(38, 18);
    }

    public static DataType getChar() {
        return getChar(false, false);
    }

    public static DataType getChar(boolean isMixedElementTextContent, boolean isRecursiveDataTextContent) {
        // CHAR is built as a VARCHAR-coded STRING type that differs only in priority (0, against 1
        // for VARCHAR and 2 for TEXT), so a string merge prefers TEXT, then VARCHAR.
        DataType dt = new DataType("STRING", Types.VARCHAR, "STRING", 0);
        dt.setMixedElementTextContent(isMixedElementTextContent);
        dt.setRecursiveDataTextContent(isRecursiveDataTextContent);
        return dt;
    }

    public static DataType getVarchar() {
        return getVarchar(false, false);
    }

    public static DataType getVarchar(boolean isMixedElementTextContent, boolean isRecursiveDataTextContent) {
        DataType dt = new DataType("STRING", Types.VARCHAR, "STRING", 1);
        dt.setMixedElementTextContent(isMixedElementTextContent);
        dt.setRecursiveDataTextContent(isRecursiveDataTextContent);
        return dt;
    }

    public static DataType getBytes() {
        return new DataType("BYTES", Types.LONGVARBINARY, "BYTES", 0);
    }

    public static DataType getText() {
        return new DataType("STRING", Types.VARCHAR, "STRING", 2);
    }

    public static DataType getDate(String format) {
        return getDate(format, false);
    }

    public static DataType getDate(String format, boolean relaxed) {
        DataType date = new DataType("DATE", Types.DATE, "DATETIME", 0);
        date.setFormat(format);
        // A relaxed flag or an empty or null format leaves the type without a parser, though the
        // format is still stored.
        if (!relaxed && !StringUtils.isEmpty(format)) {
            IWDateTimeFormatterWrapper parseDateFormat =
                    new IWDateTimeFormatterWrapper(format, IWDateTimeFormatters.SIMPLE);
            date.setDateParser(parseDateFormat);
        }
        return date;
    }

    public static DataType getTimestamp(String format) {
        return getTimestamp(format, false);
    }

    public static DataType getTimestamp(String format, boolean relaxed) {
        DataType ts = new DataType("TIMESTAMP", Types.TIMESTAMP, "DATETIME", 1);
        ts.setFormat(format);
        if (!relaxed && !StringUtils.isEmpty(format)) {
            IWDateTimeFormatterWrapper parseFormat = new IWDateTimeFormatterWrapper(format, IWDateTimeFormatters.SIMPLE);
            ts.setDateParser(parseFormat);
        }
        return ts;
    }

    public static DataType getTime(String format) {
        // Time values keep the STRING name and VARCHAR code but sit in the DATETIME category at
        // priority 0, the same rank as DATE.
        DataType t = new DataType("STRING", Types.VARCHAR, "DATETIME", 0);
        t.setFormat(format);
        return t;
    }

    public static DataType getBool() {
        return new DataType("BOOLEAN", Types.BOOLEAN, "BOOLEAN", 0);
    }

    public static DataType getNull() {
        return new DataType("NULL", Types.NULL, "NULL", 0);
    }

    public static DataType getBlank() {
        // BLANK shares the NULL code and category with NULL but has priority 1, so merging NULL
        // with BLANK keeps BLANK.
        return new DataType("BLANK", Types.NULL, "NULL", 1);
    }

    public static DataType getBinary() {
        return new DataType("BINARY", Types.BINARY, "BINARY", 0);
    }

    public static DataType getArray(DataType elementType) {
        return new ArrayDataType(elementType);
    }

    public static DataType getMap(DataType keyType, DataType elementType) {
        return new MapDataType(keyType, elementType);
    }

    public static DataType getStruct(Map<String, DataType> elements) {
        return new StructDataType(elements);
    }

    protected DataType(String type, int sqlType, String category, int priority) {
        this.type = type;
        this.sqlType = sqlType;
        this.category = category;
        this.priority = priority;
        this.targetSqlType = sqlType;
    }

    /**
     * Copies every field through getters except props and isMapKey: the copy gets its own empty
     * props map and isMapKey false, while the date parser object is shared. The result is always a
     * plain DataType, even when the argument is a subclass.
     */
    public DataType(DataType type) {
        this.type = type.getTypeName();
        this.sqlType = type.getSqlType();
        this.category = type.getCategory();
        this.priority = type.getPriority();
        this.scale = type.getScale();
        this.precision = type.getPrecision();
        this.format = type.getFormat();
        this.dateParser = type.getDateParser();
        this.isMixedElementTextContent = type.isMixedElementTextContent();
        this.isRecursiveDataTextContent = type.isRecursiveDataTextContent();
        this.id = type.getId();
        this.parentId = type.getParentId();
        this.nodeName = type.getNodeName();
        this.targetSqlType = type.getTargetSqlType();
        this.targetPrecision = type.getTargetPrecision();
        this.targetScale = type.getTargetScale();
        this.targetName = type.getTargetName();
    }

    @Override
    public DataType clone() {
        // Builds a plain DataType, so subclasses override this, as StructDataType does. targetName
        // passes through setTargetName and may be renamed, props is the same map object, and
        // isMapKey is not carried over.
        DataType cloned = new DataType(this.type, this.sqlType, this.category, this.priority);
        cloned.setScale(this.scale);
        cloned.setPrecision(this.precision);
        cloned.setFormat(this.format);
        cloned.setDateParser(this.dateParser);
        cloned.setMixedElementTextContent(this.isMixedElementTextContent);
        cloned.setRecursiveDataTextContent(this.isRecursiveDataTextContent);
        cloned.setId(this.id);
        cloned.setParentId(this.parentId);
        cloned.setNodeName(this.nodeName);
        cloned.setTargetName(this.targetName);
        cloned.setProps(this.props);
        cloned.setTargetSqlType(this.targetSqlType);
        cloned.setTargetPrecision(this.targetPrecision);
        cloned.setTargetScale(this.targetScale);
        return cloned;
    }

    /**
     * Sets the node fields on this instance and returns it, so a factory result can be chained.
     * targetName is stored as given, without the renaming done by setTargetName.
     */
    public DataType toTreeNode(long id, long parentId, String nodeName, String targetName) {
        this.id = id;
        this.parentId = parentId;
        this.nodeName = nodeName;
        this.targetName = targetName;
        return this;
    }


    /**
     * Same as the four-argument form, but also sets the map-key flag.
     */
    public DataType toTreeNode(long id, long parentId, String nodeName, String targetName, boolean isMapKey) {
        this.id = id;
        this.parentId = parentId;
        this.nodeName = nodeName;
        this.targetName = targetName;
        this.isMapKey = isMapKey;
        return this;
    }

    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getCategory() {
        return category;
    }

    public int getPriority() {
        return priority;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public String getTypeName() {
        return type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((targetName == null) ? 0 : targetName.hashCode());
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((nodeName == null) ? 0 : nodeName.hashCode());
        result = prime * result + (int) (parentId ^ (parentId >>> 32));
        result = prime * result + precision;
        result = prime * result + priority;
        result = prime * result + scale;
        result = prime * result + sqlType;
        result = prime * result + targetSqlType;
        result = prime * result + targetPrecision;
        result = prime * result + targetScale;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check: a subclass instance never equals a plain DataType with the same
        // fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataType other = (DataType) obj;
        if (category == null) {
            if (other.category != null) {
                return false;
            }
        } else if (!category.equals(other.category)) {
            return false;
        }
        if (format == null) {
            if (other.format != null) {
                return false;
            }
        } else if (!format.equals(other.format)) {
            return false;
        }
        if (targetName == null) {
            if (other.targetName != null) {
                return false;
            }
        } else if (!targetName.equals(other.targetName)) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        if (nodeName == null) {
            if (other.nodeName != null) {
                return false;
            }
        } else if (!nodeName.equals(other.nodeName)) {
            return false;
        }
        if (parentId != other.parentId) {
            return false;
        }
        if (precision != other.precision) {
            return false;
        }
        if (priority != other.priority) {
            return false;
        }
        if (scale != other.scale) {
            return false;
        }
        if (sqlType != other.sqlType) {
            return false;
        }
        if (targetSqlType != other.targetSqlType) {
            return false;
        }
        if (targetPrecision != other.targetPrecision) {
            return false;
        }
        if (targetScale != other.targetScale) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return toJson().toJSONString();
    }


    /**
     * All numbers are stored as strings. Format, nodeName and targetName go through
     * String.valueOf, so a null becomes the text "null", while type and category are put as they
     * are.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        jObj.put("type", this.type);
        jObj.put("sqlType", String.valueOf(this.sqlType));
        jObj.put("targetSqlType", String.valueOf(this.targetSqlType));
        jObj.put("targetPrecision", String.valueOf(this.targetPrecision));
        jObj.put("targetScale", String.valueOf(this.targetScale));
        jObj.put("category", this.category);
        jObj.put("scale", String.valueOf(this.scale));
        jObj.put("precision", String.valueOf(this.precision));
        jObj.put("format", String.valueOf(this.format));
        jObj.put("id", String.valueOf(this.id));
        jObj.put("parentId", String.valueOf(this.parentId));
        jObj.put("nodeName", String.valueOf(this.nodeName));
        jObj.put("targetName", String.valueOf(this.targetName));
        jObj.put("isMixedElementTextContent", String.valueOf(isMixedElementTextContent));
        jObj.put("isRecursiveDataTextContent", String.valueOf(isRecursiveDataTextContent));
        return jObj;
    }


    /**
     * current must not be null. The result is either one of the two arguments itself or a newly
     * built type, and callers such as getCommonStructDataType may then change its node name.
     */
    public static DataType getCommonDataType(final DataType current, final DataType previous) {
        // Equality includes node identity, so two INTs at different nodes fall through to the
        // priority rule, and the previous one is returned on the tie.
        if (previous == null || current.equals(previous)) {
            return current;
        }
        // Only a struct/struct or array/array pair is merged element by element. A struct against
        // an INT falls into the category branch below and becomes VARCHAR.
        if (current instanceof StructDataType && previous instanceof StructDataType) {
            return getCommonStructDataType((StructDataType) current, (StructDataType) previous);
        }
        if (current instanceof ArrayDataType && previous instanceof ArrayDataType) {
            return getCommonArrayDataType((ArrayDataType) current, (ArrayDataType) previous);
        }

        // When the categories differ, a NULL or BLANK side yields the other side. Both sides are
        // matched by type name only.
        if (!current.getCategory().equals(previous.getCategory())) {
            if (getNull().getType().equals(current.getType())
                    || getBlank().getType().equals(current.getType())) {
                return previous;
            }
            if (getNull().getType().equals(previous.getType()) || getBlank().getType().equals(previous.getType())) {
                return current;
            }
            // Neither side is empty here, for example INT against BOOLEAN, so both give way to a
            // fresh VARCHAR with no node fields.
            return getVarchar();
        }

        // Decimals are widened to fit both sides. DECIMAL(10,2) and DECIMAL(8,5) have 8 and 3
        // integer digits, so range is 8, scale is 5 and the result is DECIMAL(13,5). The new
        // decimal carries no node fields.
        if ("DECIMAL".equals(current.getType()) && "DECIMAL".equals(previous.getType())) {
            int currentRange = current.getPrecision() - current.getScale();
            int previousRange = previous.getPrecision() - previous.getScale();
            int currentScale = current.getScale();
            int previousScale = previous.getScale();
            int range = Math.max(currentRange, previousRange);
            int scale = Math.max(currentScale, previousScale);
            int precision = range + scale;
            return getDecimal(precision, scale);
        }
        // Same category, different types: the higher priority wins, and the previous type wins a
        // tie. For example, DOUBLE (3) with DECIMAL (4) keeps the DECIMAL unchanged, with no
        // widening.
        return current.getPriority() > previous.getPriority() ? current : previous;
    }

    public static void main(String[] args) {
        // Each call merges TEXT with BLANK or NULL across categories and prints STRING, whichever
        // side is the empty one.
        System.out.println(getCommonDataType(getText(), getBlank()).getType());
        System.out.println(getCommonDataType(getBlank(), getText()).getType());
        System.out.println(getCommonDataType(getText(), getNull()).getType());

    }

    /**
     * Works on previous's own element map: common fields are replaced by their merged type and
     * fields found only in current are added. A new struct then wraps that same map, so previous
     * is changed as a side effect. The new struct has none of the node fields of either input.
     */
    private static DataType getCommonStructDataType(final StructDataType current, final StructDataType previous) {
        Map<String, DataType> currentFields = current.getElements();
        Map<String, DataType> previousFields = previous.getElements();

        for (Map.Entry<String, DataType> entry : currentFields.entrySet()) {
            String fieldName = entry.getKey();
            DataType fieldType = entry.getValue();
            if (previousFields.containsKey(fieldName)) {
                DataType dt = getCommonDataType(fieldType, previousFields.get(fieldName));
                // The merged type may be a fresh decimal or varchar without a name, so the field's
                // node name from current is put on it. When the merged type is one of the inputs,
                // that input is renamed in place.
                dt.setNodeName(fieldType.getNodeName());
                previousFields.put(fieldName, dt);
            } else {
                previousFields.put(fieldName, fieldType);
            }
        }
        return DataType.getStruct(previousFields);
    }

    private static DataType getCommonArrayDataType(ArrayDataType current, ArrayDataType previous) {
        // Element types merge recursively; the new array keeps none of the node fields of either
        // side.
        DataType result = getCommonDataType(current.getElementType(), previous.getElementType());
        return DataType.getArray(result);

    }

    /**
     * Arguments come in the order scale then precision, while getDecimal takes precision first.
     * relaxed and both text-content flags default to false, so DATE and TIMESTAMP with a non-empty
     * format get a parser.
     */
    public static DataType get(int sqlType, int scale, int precision, String format) {
        return get(sqlType, scale, precision, format, false, false, false);

    }

    public static DataType get(int sqlType, int scale, int precision, String format, boolean relaxed, boolean isMixedElementTextContent) {
        return get(sqlType, scale, precision, format, relaxed, isMixedElementTextContent, false);
    }

    public static DataType get(int sqlType, int scale, int precision, String format, boolean relaxed, boolean isMixedElementTextContent, boolean isRecursiveDataTextContent) {
        // SMALLINT and TINYINT have no case here, so they reach the default branch and throw.
        switch (sqlType) {
            case Types.INTEGER:
                return getInt();
            case Types.BIGINT:
                return getBigInt();
            case Types.DECIMAL:
                return getDecimal(precision, scale);
            case Types.DOUBLE:
                // DOUBLE and REAL ignore the scale and precision arguments; only DECIMAL uses
                // them.
                return getDouble();
            case Types.REAL:
                return getFloat();
            case Types.CHAR:
                return getChar(isMixedElementTextContent, isRecursiveDataTextContent);
            case Types.VARCHAR:
                return getVarchar(isMixedElementTextContent, isRecursiveDataTextContent);
            case Types.DATE:
                return getDate(format, relaxed);
            case Types.TIMESTAMP:
                return getTimestamp(format, relaxed);
            case Types.BOOLEAN:
                return getBool();
            case Types.LONGVARBINARY:
                return getBytes();
            case Types.BINARY:
                return getBinary();
            case Types.TIME:
                return getTime(format);
            case Types.NULL:
                return getNull();
            case Types.STRUCT:
                // Container codes yield empty shells: a struct with an empty ordered field map, an
                // array with a null element type and, for JAVA_OBJECT, a map with null key and
                // element types.
                return getStruct(new LinkedHashMap<>());
            case Types.ARRAY:
                return getArray(null);
            case Types.JAVA_OBJECT:
                return getMap(null, null);
            default:
                throw new IWException("Unsupported sql type " + sqlType);
        }

    }

    public String getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getTargetName() {
        return targetName;
    }

    public static boolean isStruct(DataType dtype) {
        // Tests the JDBC code rather than the class, so isPrimitive treats anything without the
        // STRUCT or ARRAY code as primitive.
        return dtype.getSqlType() == Types.STRUCT;
    }

    public static boolean isArray(DataType dtype) {
        return dtype.getSqlType() == Types.ARRAY;
    }

    public static boolean isPrimitive(DataType dtype) {
        return !isArray(dtype) && !isStruct(dtype);
    }

    public IWDateTimeFormatterWrapper getDateParser() {
        return dateParser;
    }

    public void setDateParser(IWDateTimeFormatterWrapper dateParser) {
        this.dateParser = dateParser;
    }

    public String getProp(String name) {
        // Returns null when the key is absent.
        return this.props.get(name);
    }

    public void addProp(String key, String value) {

        this.props.put(key, value);
    }

    public void printProps() {
        System.out.println(this.props);
    }

    public boolean isMixedElementTextContent() {
        return isMixedElementTextContent;
    }

    public void setMixedElementTextContent(boolean isMixedElementTextContent) {
        this.isMixedElementTextContent = isMixedElementTextContent;
    }

    public boolean isRecursiveDataTextContent() {
        return isRecursiveDataTextContent;
    }

    public void setRecursiveDataTextContent(boolean isRecursiveDataTextContent) {
        this.isRecursiveDataTextContent = isRecursiveDataTextContent;
    }

    public int getTargetSqlType() {
        return targetSqlType;
    }

    public void setTargetSqlType(int targetSqltype) {
        this.targetSqlType = targetSqltype;
    }


    public int getTargetPrecision() {
        return targetPrecision;
    }

    public void setTargetPrecision(int targetPrecision) {
        this.targetPrecision = targetPrecision;
    }

    public int getTargetScale() {
        return targetScale;
    }

    public void setTargetScale(int targetScale) {
        this.targetScale = targetScale;
    }

    public boolean isMapKey() {
        return isMapKey;
    }

    public void setMapKey(boolean isMapKey) {
        this.isMapKey = isMapKey;
    }
}
