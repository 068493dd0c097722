package io.oblevik.runtime.engine.core.function;

import io.oblevik.runtime.engine.core.repository.Repository;

/**
 * Function invokers by function type.
 */
public interface InvokerRepository extends Repository<FunctionInvoker> {

    /**
     * @return the invoker registered under the type, or null
     */
    FunctionInvoker getInvoker(String type);
}
