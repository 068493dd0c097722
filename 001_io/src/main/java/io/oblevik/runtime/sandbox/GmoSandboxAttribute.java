/*
 * Describes one entity attribute: its type, whether it is a collection, an optional column mapping
 * and a persistence binding code. getType returns simpleType when it is non-null and entityType
 * otherwise. The persistent or transient state is derived from the binding code through
 * SandboxAttrGmoPersistence.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.model.def.EntityTypeState;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class GmoSandboxAttribute {

    private int id;
    private String name;
    private String description;
    private String simpleType;
    private String entityType;
    private boolean collection;
    private String gmoBinding;
    private boolean columnMapping;
    private String columnName;

    public void setDescription(String description) {
        // Null or blank descriptions become null and others are trimmed, so "  Age " is stored as
        // "Age".
        this.description = StringUtils.isNotBlank(description) ? description.trim() : null;
    }

    private GmoSandboxSuggestedValue suggestedValue;


    public GmoSandboxAttribute() {
    }

    public GmoSandboxAttribute bind(SandboxAttrGmoPersistence binding) {
        setGmoBinding(binding.name());
        return this;
    }

    public boolean isSimpleType() {
        return simpleType != null;
    }

    public String getType() {
        return isSimpleType() ? simpleType : entityType;
    }

    public boolean isPersistent() {
        // A null binding counts as NO. A code that matches no constant after upper-casing makes
        // valueOf throw IllegalArgumentException.
        return SandboxAttrGmoPersistence.isGmoManaged(gmoBinding);
    }

    public EntityTypeState getPersistentState() {
        // NO or a null binding gives TRANSIENT, and YES, GENERIC or DB_COLUMN gives PERSISTENT.
        return isPersistent() ? EntityTypeState.PERSISTENT : EntityTypeState.TRANSIENT;
    }

    public boolean isTransient() {
        return !isPersistent();
    }

    @Override public String toString() {
        return name + "(" + getType() + ")";
    }


    public static GmoSandboxAttribute of(int id, String name, String simpleType, String entityType, boolean collection, String columnName) {
        GmoSandboxAttribute attr = new GmoSandboxAttribute();
        attr.setId(id);
        attr.setName(name);
        attr.setSimpleType(simpleType);
        attr.setEntityType(entityType);
        attr.setCollection(collection);
        // The flag follows the column name: a non-null name means the attribute is mapped.
        attr.setColumnMapping(columnName != null);
        attr.setColumnName(columnName);
        return attr;
    }
}
