/*
 * Holds an attribute definition whose identifying text fields are fixed at construction, while
 * defaults and numeric ordering data can be filled in afterwards through setters.
 */
package io.oblevik.runtime.model;

import lombok.Getter;
import lombok.Setter;

public class AttributeDefinitionImpl implements AttributeDefinition {

    @Getter
    private final String attrType;
    @Getter
    private final String code;
    @Getter
    private final String name;
    @Getter
    private final String description;
    @Getter
    private final String groupName;

    /**
     * The constructor leaves both defaults null, so they stay null until set separately.
     */
    @Getter
    private Type defaultType;
    @Getter
    private String defaultValue;

    /**
     * Id and both ordering values start at zero until set.
     */
    @Getter
    @Setter
    private int id;
    @Getter
    @Setter
    private int order;
    @Getter
    @Setter
    private int groupOrder;

    public AttributeDefinitionImpl(String attrType, String code, String name, String description, String groupName) {
        this.attrType = attrType;
        this.code = code;
        this.name = name;
        this.description = description;
        this.groupName = groupName;
    }

    public void setDefaultType(Type defaultType) {
        this.defaultType = defaultType;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Always returns null, because no field backs the production system type.
     */
    @Override
    public String getProdSysType() {
        return null;
    }

}
