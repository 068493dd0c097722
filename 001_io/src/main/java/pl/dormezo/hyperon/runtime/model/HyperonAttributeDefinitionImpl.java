/*
 * Holds an attribute definition whose type, code, name, description and group name are fixed by
 * the constructor. The default type and value, id, order and group order are filled in afterwards
 * through setters. Until those setters run, the two defaults read as null and the three int
 * properties read as 0.
 */
package pl.dormezo.hyperon.runtime.model;

public class HyperonAttributeDefinitionImpl implements HyperonAttributeDefinition {

    private final String attrType;
    private final String code;
    private final String name;
    private final String description;
    private final String groupName;
    /**
     * Unlike the five final fields above, this field and defaultValue are mutable and stay null
     * until setDefaultType or setDefaultValue is called.
     */
    private Type defaultType;
    private String defaultValue;
    /**
     * Id, order and group order are not part of the HyperonAttributeDefinition contract, so they
     * are reachable only through this class's own getters and setters.
     */
    private int id;
    private int order;
    private int groupOrder;

    public HyperonAttributeDefinitionImpl(String attrType, String code, String name, String description, String groupName) {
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

    @Override
    public String getProdSysType() {
        return null;
    }

    @Override
    public String getAttrType() {
        return attrType;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public Type getDefaultType() {
        return defaultType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public int getGroupOrder() {
        return groupOrder;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setGroupOrder(int groupOrder) {
        this.groupOrder = groupOrder;
    }

}
