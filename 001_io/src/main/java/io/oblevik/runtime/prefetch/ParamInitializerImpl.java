/*
 * Initializes a parameter by reading its value once through the engine with a new, empty context;
 * the value is discarded.
 */
package io.oblevik.runtime.prefetch;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.ParameterValueNotFoundException;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.function.FunctionInvocationException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class ParamInitializerImpl implements Initializer {

    private final OblevikEngine engine;

    @Override
    public void initialize(String paramCode) {
        try {
            engine.get(paramCode, new OblevikContext());
        } catch (ParameterValueNotFoundException e) {
            // A missing value is logged only at trace level, so it adds nothing at normal log
            // levels.
            log.trace("expected exception", e);
        } catch (FunctionInvocationException e) {
            log.debug("value source evaluation exception", e);
        } catch (UnknownParameterException e) {
            // Runtime exceptions not listed here are not caught and reach the strategy loop, which
            // logs them and pauses.
            log.warn("failed to initialize, parameter not found: {}", paramCode);
        }
    }
}
