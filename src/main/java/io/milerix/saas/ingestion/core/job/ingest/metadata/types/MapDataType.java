/*
 * Describes a map column type by a key type and an element type, each itself a DataType that can
 * be nested. clone copies both deeply, and equals, hashCode and toJson all take both into account.
 * Either type may be null for the shell form, and each method handles that case.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata.types;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Map type with a key type and an element (value) type. DataType.get(2000) makes a shell whose
 * two types are null.
 */
public class MapDataType extends DataType implements Serializable {

    private final DataType keyType;
    private final DataType elementType;

    public MapDataType(DataType keyType, DataType elementType) {
        super("MAP", Types.JAVA_OBJECT, "MAP", 0);
        this.keyType = keyType;
        this.elementType = elementType;
    }

    private MapDataType(MapDataType other) {
        super(other);
        // Both types are copied deeply, so the clone shares no nested type object with the
        // original.
        this.keyType = other.keyType == null ? null : other.keyType.clone();
        this.elementType = other.elementType == null ? null : other.elementType.clone();
    }

    public DataType getKeyType() {
        return keyType;
    }

    public DataType getElementType() {
        return elementType;
    }

    @Override
    public DataType clone() {
        return new MapDataType(this);
    }

    @Override
    public int hashCode() {
        // With super hash h and key and element hashes k and e (0 for null), the result is 961h +
        // 31k + e.
        return 31 * (31 * super.hashCode() + Objects.hashCode(keyType)) + Objects.hashCode(elementType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast is safe only if super.equals returns false for any object that is not a
        // MapDataType.
        MapDataType other = (MapDataType) obj;
        return Objects.equals(keyType, other.keyType) && Objects.equals(elementType, other.elementType);
    }

    @Override
    public String toString() {
        return toJson().toJSONString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject map = new JSONObject();
        map.put("keyType", keyType == null ? null : keyType.toJson());
        map.put("elementType", elementType == null ? null : elementType.toJson());
        JSONObject wrapperObj = new JSONObject();
        // For node name n the output is {"MapDataType(n)":{"keyType":...,"elementType":...}}, and
        // a null type is written as JSON null.
        wrapperObj.put("MapDataType(" + this.getNodeName() + ")", map);
        return wrapperObj;
    }
}
