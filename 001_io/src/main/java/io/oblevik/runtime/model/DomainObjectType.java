package io.oblevik.runtime.model;

import java.util.List;

public interface DomainObjectType {

    /**
     * Returns collection code of current object type collection.
     *
     * @return collection code of current object type collection
     * */
    String getCode();

    /**
     * Returns collection name of current object type collection.
     *
     * @return collection name of current object type collection
     * */
    String getName();

    /**
     * The numeric kind of this collection type.
     */
    Integer getCollectionType();

    /**
     * Returns list of DomainObjectType being owner of current type.
     *
     * @return list of DomainObjectType being owner of current type
     * */
    List<DomainObjectType> getParentTypes();

    /**
     * Types that the current type owns, as opposed to getParentTypes, which lists its owners.
     */
    List<DomainObjectType> getChildrenTypes();

    /**
     * Every attribute definition declared on this type.
     */
    List<AttributeDefinition> getAttributeDefinitions();

    /**
     * Returns attribute definition specified by code attribute definition code as parameter.
     *
     * @param code attribute definition code
     *
     * @return attribute definition specified by code attribute definition code as parameter
     * */
    AttributeDefinition getAttributeDefinition(String code);

}
