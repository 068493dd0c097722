/*
 * Exposes registered items as a name-keyed map and accepts bulk registration.
 */
package io.oblevik.runtime.engine.core.repository;

import java.util.Map;

public interface ItemsContainer<T> {

    Map<String, T> registeredItems();

    void registerAll(Map<String, T> items);

}
