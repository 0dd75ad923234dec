/*
 * Models a struct type as a map from original field name to element type, on top of base fields
 * fixed to STRUCT. Alongside the map it keeps two lookup indexes, target name to original name and
 * element id to element. initialize builds them in the constructor, and the getters rebuild them
 * on read whenever they are missing or empty. equals and hashCode add the element map to the base
 * comparison, clone copies each element, and toJson nests the elements' own JSON.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata.types;

import java.io.Serializable;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class StructDataType extends DataType implements Serializable {

    private Map<String, DataType> elements;
    private Map<String, String> targetNameToOrigName;
    /**
     * Both indexes are snapshots: elements put into the map later show up only if an index was
     * empty and gets rebuilt.
     */
    private Map<Long, DataType> keyToElement;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((elements == null) ? 0 : elements.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StructDataType other = (StructDataType) obj;
        if (elements == null) {
            if (other.elements != null) {
                return false;
            }
        } else if (!elements.equals(other.elements)) {
            return false;
        }
        return true;
    }

    @Override
    public DataType clone() {
        // Deep-copies each element into a new HashMap, so the original key order is not kept. The
        // struct's own node fields and props are not copied.
        Map<String, DataType> clonedElem = new HashMap<>();
        if(this.elements == null) {
            return new StructDataType(this.elements);
        }
        for (Map.Entry<String, DataType> entry : this.elements.entrySet()) {
            clonedElem.put(entry.getKey(), entry.getValue().clone());
        }
        return new StructDataType(clonedElem);
    }

    public Map<String, String> getTargetNameToOrigName() {
        if(this.targetNameToOrigName == null || this.targetNameToOrigName.isEmpty()) {
            initialize();
        }
        return this.targetNameToOrigName;
    }

    public StructDataType(final Map<String, DataType> elements) {

        super("STRUCT", Types.STRUCT, "STRUCT", 0);
        this.elements = elements;
        initialize();
    }

    private void initialize() {
        if(this.elements != null) {
            Map<String, String> targetNameToOrigName = new HashMap<>();
            Map<Long, DataType> keyToElement = new HashMap<>();
            if(elements != null) {
                for (Map.Entry<String, DataType> entry : this.elements.entrySet()) {
                    String origName = entry.getKey();
                    DataType type = entry.getValue();
                    String targetName = type.getTargetName();
                    // When two elements share a target name or an id, the later entry in map order
                    // replaces the earlier one; a null target name is kept as a key.
                    targetNameToOrigName.put(targetName, origName);
                    keyToElement.put(type.getId(), type);
                }
            }
            this.targetNameToOrigName = targetNameToOrigName;
            this.keyToElement = keyToElement;
        }
    }

    public Map<String, DataType> getElements() {
        return elements;
    }


    @Override
    public String toString() {

        return toJson().toJSONString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject elementsJson = new JSONObject();
        // Only the elements are written, under a key built from the node name, so base fields such
        // as id and target name do not appear.
        Set<Map.Entry<String, DataType>> entrySet = this.elements.entrySet();
        for (Map.Entry<String, DataType> entry : entrySet) {
            elementsJson.put(entry.getKey(), entry.getValue().toJson());
        }
        JSONObject struct = new JSONObject();
        struct.put("elements", elementsJson);
        JSONObject wrapperObj = new JSONObject();
        wrapperObj.put("StructDataType(" + this.getNodeName() + ")", struct);
        return wrapperObj;
    }

    public DataType getByKey(Long key) {
        // Returns null when no element has that id.
        return getByKey().get(key);
    }

    public Map<Long, DataType> getByKey() {
        if(this.keyToElement == null || this.keyToElement.isEmpty()) {
            this.initialize();
        }
        return this.keyToElement;
    }
}
