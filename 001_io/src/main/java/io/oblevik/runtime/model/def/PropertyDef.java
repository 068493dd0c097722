package io.oblevik.runtime.model.def;

import io.oblevik.runtime.model.value.CollectionProperty;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Property;
import io.oblevik.runtime.model.value.ValueProperty;

/**
 * Definition of one property of an {@link EntityType}: its type, whether it is a collection,
 * its description and persistence state.
 */
public class PropertyDef {

    private final TypeDef type;
    private final boolean collection;
    private String description;
    private EntityTypeState state = EntityTypeState.PERSISTENT;

    public PropertyDef(TypeDef type, boolean collection) {
        this.type = type;
        this.collection = collection;
    }

    public TypeDef getType() {
        return type;
    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isSimpleType() {
        return !type.isCompound();
    }

    public boolean isEntityType() {
        return type.isCompound();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * @return a new, empty property of this definition: a collection, an entity or a value
     */
    public Property createProperty() {
        if (collection) {
            return new CollectionProperty(type);
        }
        if (type.isCompound()) {
            return new EntityProperty(type.getCompoundType());
        }
        return new ValueProperty(type.getSimpleType());
    }

    @Override
    public String toString() {
        return type + (collection ? "*" : "");
    }
}
