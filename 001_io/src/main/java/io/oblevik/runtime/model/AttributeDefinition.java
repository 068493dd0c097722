/*
 * Read-only contract describing an attribute: its codes, labels, grouping and default type and
 * value.
 */
package io.oblevik.runtime.model;

public interface AttributeDefinition {

    String getAttrType();

    String getCode();

    String getName();

    String getDescription();

    String getProdSysType();

    String getGroupName();

    Type getDefaultType();

    String getDefaultValue();

}
