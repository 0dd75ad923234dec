/*
 * Describes an array column type by its element type, which is itself a DataType and so can be a
 * nested array or map. clone copies the element type deeply, and equals, hashCode and the JSON
 * output all include it; the shell form with a null element type is handled in each of them.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata.types;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Array type with one element type. DataType.get(2003) makes a shell whose element type is null.
 */
public class ArrayDataType extends DataType implements Serializable {

    private final DataType elementType;

    public ArrayDataType(DataType elementType) {
        super("ARRAY", Types.ARRAY, "ARRAY", 0);
        this.elementType = elementType;
    }

    private ArrayDataType(ArrayDataType other) {
        super(other);
        // This is a deep copy: the clone shares no element-type object with the original.
        this.elementType = other.elementType == null ? null : other.elementType.clone();
    }

    public DataType getElementType() {
        return elementType;
    }

    @Override
    public DataType clone() {
        return new ArrayDataType(this);
    }

    @Override
    public int hashCode() {
        // A null element type contributes 0 to the hash.
        return 31 * super.hashCode() + Objects.hashCode(elementType);
    }

    @Override
    public boolean equals(Object obj) {
        // The cast is safe only if super.equals returns false for any object that is not an
        // ArrayDataType.
        return super.equals(obj) && Objects.equals(elementType, ((ArrayDataType) obj).elementType);
    }

    @Override
    public String toString() {
        return toJson().toJSONString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject array = new JSONObject();
        array.put("elementType", elementType == null ? null : elementType.toJson());
        JSONObject wrapperObj = new JSONObject();
        // For node name n the output is {"ArrayDataType(n)":{"elementType":...}}, and a null
        // element type is written as JSON null.
        wrapperObj.put("ArrayDataType(" + this.getNodeName() + ")", array);
        return wrapperObj;
    }
}
