/*
 * Item container whose single registrations also carry an integer order, with bulk registration
 * keyed by RepositoryObjectKey.
 */
package io.oblevik.runtime.engine.core.repository;

import io.oblevik.runtime.engine.annotated.RepositoryObjectKey;

import java.util.Map;

public interface OrderedRepository<T> extends ItemsContainer<T> {

    void register(String name, int order, T item);

    void registerWithKeys(Map<RepositoryObjectKey, T> items);

}
