package io.oblevik.runtime.model.def;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Definition of an entity (compound) type: its name, description, persistence state and its
 * properties in definition order.
 */
public class EntityType {

    private final String name;
    private String description;
    private EntityTypeState state = EntityTypeState.PERSISTENT;

    protected final Map<String, PropertyDef> props = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public EntityType add(String propertyName, PropertyDef prop) {
        props.put(propertyName, prop);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean hasDescription() {
        return StringUtils.isNotBlank(description);
    }

    public EntityTypeState getState() {
        return state;
    }

    public void setState(EntityTypeState state) {
        this.state = state;
    }

    public boolean isTransient() {
        return state == EntityTypeState.TRANSIENT;
    }

    public boolean isRoot() {
        return false;
    }

    public PropertyDef getProp(String propertyName) {
        return props.get(propertyName);
    }

    public int getPropCount() {
        return props.size();
    }

    public Map<String, PropertyDef> getProps() {
        return props;
    }

    /**
     * Adds to result every entity type reachable through the properties, this one too when
     * includeThis is set. A type already in result is not walked again, so recursive definitions
     * end.
     */
    protected void scanForEntityTypes(Set<EntityType> result, boolean includeThis) {
        if (includeThis && !result.add(this)) {
            return;
        }
        for (PropertyDef prop : props.values()) {
            if (prop.isEntityType()) {
                prop.getType().getCompoundType().scanForEntityTypes(result, true);
            }
        }
    }

    @Override
    public String toString() {
        return "EntityType[" + name + props.keySet() + "]";
    }
}
