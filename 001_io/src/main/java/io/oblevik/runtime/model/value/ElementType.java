/*
 * Four node kinds: entity, collection, value and reference.
 */
package io.oblevik.runtime.model.value;

public enum ElementType {

    ENTITY,
    COLLECTION,
    VALUE,
    REF
}
