/*
 * Read-only contract for an attribute definition: its type, code, names, group and defaults.
 */
package pl.dormezo.hyperon.runtime.model;

public interface HyperonAttributeDefinition {

    String getAttrType();

    String getCode();

    String getName();

    String getDescription();

    String getProdSysType();

    String getGroupName();

    Type getDefaultType();

    String getDefaultValue();
}
