/*
 * Item container that registers one item under a name.
 */
package io.oblevik.runtime.engine.core.repository;

public interface Repository<T> extends ItemsContainer<T> {

    void register(String name, T item);

}
