package io.milerix.saas.ingestion.dao.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the pojo records to and from metadata-DB documents, field by field. A field is stored under
 * the snake_case of its name (targetBasePath -> target_base_path), except the names in STORED_NAMES.
 * The record's own id is stored as _id; nested records keep "id". String fields named id or ending in
 * Id hold references and are stored as ObjectId when they are 24-hex, except STRING_IDS. Null fields
 * are written too.
 */
public class DocumentMapper {

    /** Stored names that are not the snake_case of the field, keyed by "DeclaringClass.field". */
    private static final Map<String, String> STORED_NAMES = Map.of(
            "Source.sourceSubType", "sourceSubtype",
            "Table.sourceId", "source",
            "Table.tableName", "table",
            "Table.tableNameAtSource", "origTableName",
            "Table.tableSegmentsMetaCrawled", "is_table_segments_meta_crawled");

    /** Id fields stored as plain strings (the metrics query matches segment.segment_id as a string). */
    private static final Set<String> STRING_IDS = Set.of("Segment.segmentId");

    /**
     * A null record gives null; otherwise the record is written as the top level, so its id lands
     * under _id.
     */
    public static Document toDocument(Object record) {
        return record == null ? null : toDocument(record, true);
    }

    /**
     * Reads doc as a top-level record of the given type; a null doc gives null, and fields whose
     * stored names are absent from doc keep the values their constructor gave them.
     */
    public static <T> T fromDocument(Document doc, Class<T> type) {
        return doc == null ? null : type.cast(fromDocument(doc, type, null, true));
    }

    private static Document toDocument(Object record, boolean top) {
        Document doc = new Document();
        try {
            // Inherited fields are included, so a record's superclass fields are written alongside
            // its own.
            for (Field field : fields(record.getClass())) {
                Object value = field.get(record);
                // A 24-hex reference becomes an ObjectId so that queries built with
                // DAOHelper.idValue match it; other strings and ids listed in STRING_IDS stay
                // strings. This also converts ids of nested records, which keep the name "id".
                if (isIdField(field) && value instanceof String && ObjectId.isValid((String) value)) {
                    value = new ObjectId((String) value);
                }
                doc.put(storedName(field, top), toStored(value));
            }
        } catch (IllegalAccessException e) {
            // A reflective access failure is rethrown as the unchecked IWException.
            throw new IWException(e);
        }
        return doc;
    }

    /**
     * Scalars and ObjectIds pass through unchanged; any value not handled by the cases below is
     * written as a nested record.
     */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof ObjectId || value instanceof Character) {
            return value;
        }
        if (value instanceof Date) {
            // The copy is a plain java.util.Date with the same millisecond time, so a Timestamp
            // field is stored as an ordinary BSON date and fromStored turns it back into a
            // Timestamp for Timestamp fields.
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            // Enums are stored by constant name and read back with Enum.valueOf, so renaming a
            // constant makes its stored records unreadable.
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            // Keys are turned into strings with String.valueOf, so a map keyed by 1 is stored
            // under "1"; JSONObject, being a Map, takes this path too.
            Document doc = new Document();
            ((Map<?, ?>) value).forEach((k, v) -> doc.put(String.valueOf(k), toStored(v)));
            return doc;
        }
        if (value instanceof Collection) {
            // Any collection, a set or JSONArray included, is stored as a list in iteration order.
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(toStored(element));
            }
            return list;
        }
        // Nested records are written with top false, so their own id stays under "id".
        return toDocument(value, false);
    }

    private static Object fromDocument(Map<?, ?> doc, Class<?> type, Object outer, boolean top) {
        // outer is the record whose field is being read; an inner-class type is built on it.
        Object record = newInstance(type, outer);
        try {
            for (Field field : fields(type)) {
                String name = storedName(field, top);
                // Only keys present in the document are set: an absent key leaves the field's
                // initial value, while a key stored as null sets the field to null.
                if (doc.containsKey(name)) {
                    Object value = fromStored(doc.get(name), field.getType(), field.getGenericType(), record);
                    // Field.set cannot put null into a primitive, so a stored null leaves such a
                    // field, for example Chunks.extractFromCol, at its default false.
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(record, value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IWException(e);
        }
        return record;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromStored(Object value, Class<?> type, Type genericType, Object parent) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            // Any stored value reads into a String field: an ObjectId as its hex and a number such
            // as 10 as "10", which is how Column's String targetPrecision receives a numeric
            // value.
            return value instanceof ObjectId ? ((ObjectId) value).toHexString() : value.toString();
        }
        if (value instanceof Number) {
            // A stored number is converted to the field's numeric type, for example a stored Long
            // 7 read into an Integer field gives 7.
            Number number = (Number) value;
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            } else if (Date.class.isAssignableFrom(type)) {
                // A number read into a Date field is taken as epoch milliseconds and then
                // continues through the Timestamp check below.
                value = new Date(number.longValue());
            }
        }
        if (value instanceof Date && Timestamp.class.isAssignableFrom(type)) {
            // Stored dates come back as java.util.Date, and a Timestamp field needs this
            // conversion for Field.set to accept the value.
            return new Timestamp(((Date) value).getTime());
        }
        if (type.isEnum()) {
            // An unknown constant name makes Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) type, value.toString());
        }
        if (Collection.class.isAssignableFrom(type) && value instanceof Collection) {
            // For List<Column> the element type is Column, so each element map is read as a nested
            // Column; a raw List reads its elements as Object, that is as plain maps and lists.
            Type elementType = genericType instanceof ParameterizedType
                    ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
            Class<?> elementClass = rawClass(elementType);
            // JSONArray fields receive a JSONArray; every other collection type receives an
            // ArrayList.
            List<Object> list = type == JSONArray.class ? new JSONArray() : new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(fromStored(element, elementClass, elementType, parent));
            }
            return list;
        }
        if (value instanceof Map) {
            // A map goes into a Map or Object field as plain data, a JSONObject when the field is
            // one, and into any other field type as a nested record built on parent.
            if (Map.class.isAssignableFrom(type) || type == Object.class) {
                return plain(value, type == JSONObject.class);
            }
            return fromDocument((Map<?, ?>) value, type, parent, false);
        }
        // An Object field gets ObjectIds converted to hex by plain; other values are returned as
        // stored and must already fit the field's type.
        return type == Object.class ? plain(value, false) : value;
    }

    /** A stored value as plain maps and lists (JSONObject/JSONArray when json is set), ObjectIds as hex. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object value, boolean json) {
        if (value instanceof Map) {
            Map<String, Object> map = json ? new JSONObject() : new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v, json)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = json ? new JSONArray() : new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v, json)));
            return list;
        }
        return value instanceof ObjectId ? ((ObjectId) value).toHexString() : value;
    }

    /** A new record; a non-static inner class is built on the enclosing record (or a fresh one). */
    private static Object newInstance(Class<?> type, Object outer) {
        try {
            // A non-static member class such as Chunks.ChunkColumn or Application.StreamingDetails
            // has a constructor whose first parameter is the enclosing instance.
            if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers())) {
                Class<?> enclosing = type.getEnclosingClass();
                // When such a class is read without its enclosing record, a fresh enclosing record
                // is built through its own no-arg constructor.
                Object enclosingRecord = enclosing.isInstance(outer) ? outer : newInstance(enclosing, null);
                Constructor<?> constructor = type.getDeclaredConstructor(enclosing);
                constructor.setAccessible(true);
                return constructor.newInstance(enclosingRecord);
            }
            // Every other mapped type needs a no-arg constructor of any visibility; without one
            // this throws an IWException naming the type.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IWException("Can't build a " + type.getName(), e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks up the superclasses until Object, so subclass fields come first and inherited
        // fields follow.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Skipping synthetic fields leaves out an inner class's hidden reference to its
                // enclosing instance; without this, writing a ChunkColumn would recurse back into
                // its Chunks. Transient fields are neither written nor read.
                if (!field.isSynthetic() && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String storedName(Field field, boolean top) {
        if (top && field.getName().equals("id")) {
            return "_id";
        }
        String stored = STORED_NAMES.get(key(field));
        // Each capital letter gets a leading underscore before the name is lowercased, so
        // numberOfBatchesRan gives number_of_batches_ran, and a run of capitals splits letter by
        // letter, so sqlURL would give sql_u_r_l.
        return stored != null ? stored : field.getName().replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    private static boolean isIdField(Field field) {
        String name = field.getName();
        // The suffix must be Id with a capital I, so tableId and jobId count as references while a
        // field named paid does not; a field that is not a String never counts.
        return field.getType() == String.class && (name.equals("id") || name.endsWith("Id"))
                && !STRING_IDS.contains(key(field));
    }

    private static String key(Field field) {
        // Keys use the simple class name, so an inner class field is keyed as ChunkColumn.name,
        // and same-named classes in other packages would share entries.
        return field.getDeclaringClass().getSimpleName() + "." + field.getName();
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        // Wildcards and type variables fall back to Object, so elements of such types are read as
        // plain data.
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
    }
}
