package io.oblevik.runtime.engine.core.function;

import io.oblevik.runtime.engine.core.repository.MapRepository;

/**
 * Invokers held in a map, by function type.
 */
public class MapInvokerRepository extends MapRepository<FunctionInvoker> implements InvokerRepository {

    @Override
    public FunctionInvoker getInvoker(String type) {
        return get(type);
    }
}
