/*
 * Records which table an entity maps to and, keyed by property name in insertion order, the column
 * mapping of each mapped property; add returns this so calls can be chained.
 */
package io.oblevik.runtime.model.def;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Table mapping of an entity type: the table and the columns of its mapped simple properties.
 */
public class TupleDef {

    private final String entityName;
    private final String tableName;
    private final Map<String, TuplePropertyDef> properties = new LinkedHashMap<>();

    public TupleDef(String entityName, String tableName) {
        this.entityName = entityName;
        this.tableName = tableName;
    }

    public TupleDef add(TuplePropertyDef property) {
        // Adding under a name that is already present replaces the earlier mapping but keeps its
        // original position in iteration order.
        properties.put(property.getName(), property);
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public TuplePropertyDef getProperty(String propertyName) {
        // Returns null for a property name that has no mapping.
        return properties.get(propertyName);
    }

    public boolean hasMapping(String propertyName) {
        return properties.containsKey(propertyName);
    }

    public int getFieldCount() {
        return properties.size();
    }

    @Override
    public String toString() {
        return "TupleDef[" + entityName + " -> " + tableName + properties.values() + "]";
    }
}
