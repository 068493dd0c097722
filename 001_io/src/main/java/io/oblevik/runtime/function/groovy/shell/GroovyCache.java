/*
 * Lookup and storage of compiled Groovy functions for a shell evaluation.
 */
package io.oblevik.runtime.function.groovy.shell;

import io.oblevik.runtime.model.GroovyFunction;

public interface GroovyCache {
    CompiledGroovyFunction get(GroovyFunction key);

    void put(GroovyFunction key, CompiledGroovyFunction function);
}
