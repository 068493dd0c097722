/*
 * Common interface for every node of a property tree. It covers navigation by name and path,
 * mutation, size and index access, ref and state inspection, and typed value readers. The kind
 * checks, has and find have defaults that answer false or null, so a node type declares its kind
 * only by overriding them.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.PropertyVisitor;

import java.math.BigDecimal;
import java.util.Date;

public interface Handle extends Iterable<Property> {

    Property get(String name);

    Property set(String name, Object value);

    void set(Object value);

    /**
     * Nodes that hold no ids return null, which the child loops in find treat as not found.
     */
    default Property find(long id) {
        return null;
    }

    Property getEntity(String name);

    CollectionProperty getCollection(String name);

    ElementType getElementType();

    default boolean isEntity() {
        return false;
    }

    default boolean isValue() {
        return false;
    }

    default boolean isCollection() {
        return false;
    }

    default boolean isRoot() {
        return false;
    }

    ValueProperty asValue();

    EntityProperty asEntity();

    CollectionProperty asCollection();

    RefProperty asRef();

    void traverse(PropertyVisitor visitor);

    String print();

    Property add(String name, Property... props);

    Property add(Property... properties);

    Property remove(String name);

    Property remove();

    Property clear();

    int size();

    Property at(int index);

    Property create();

    default boolean has(String path) {
        return false;
    }

    default boolean isRef() {
        return false;
    }

    Property getRefTarget();

    int getRefCount();

    boolean isPersistent();

    boolean isTransient();

    EntityState getState();


    ValueHolder getHolder(String name);

    ValueHolder getHolder();

    String getString(String name);

    String getString();

    Integer getInteger(String name);

    Integer getInteger();

    BigDecimal getDecimal(String name);

    BigDecimal getDecimal();

    Long getLong(String name);

    Long getLong();

    Boolean getBoolean(String name);

    Boolean getBoolean();

    Date getDate(String name);

    Date getDate();

    Date getDatetime(String name);

    Date getDatetime();

    /**
     * The number, intValue and booleanValue readers return primitives, unlike the boxed getters
     * above.
     */
    double getNumber(String name);

    double getNumber();

    int intValue(String name);

    int intValue();

    boolean booleanValue(String name);

    boolean booleanValue();
}
