/*
 * Initializes a function by calling it once through the engine with a new, empty context. It asks
 * the DAO for the function's argument names and drops every name equal to ctx. It passes null for
 * each remaining argument, so only the number of arguments matters. Runtime failures are logged
 * and swallowed here, so the strategy loop does not pause for them.
 */
package io.oblevik.runtime.prefetch;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.datasource.FunctionDao;
import io.oblevik.runtime.engine.core.function.UnknownFunctionException;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class FunctionInitializerImpl implements Initializer {

    private static final String CTX_STRING_REPRESENTATION = "ctx";
    private final OblevikEngine engine;
    private final FunctionDao functionJdbcDao;

    @Override
    public void initialize(String functionCode) {
        try {
            List<String> argumentsListWithoutCtx = getArgumentsListWithoutCtx(functionCode);
            createProperEngineCall(functionCode, argumentsListWithoutCtx);
        } catch (UnknownFunctionException e) {
            log.warn("function not found: {}", functionCode);
            log.error("failed to initialize", e);
            log.error(e.getMessage(), e);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
        }
    }

    private List<String> getArgumentsListWithoutCtx(String functionCode) {
        List<String> argumentsForFunction = functionJdbcDao.getArgumentsForFunction(functionCode);
        return argumentsForFunction
                .stream()
                .filter(
                        argument -> !argument.equals(CTX_STRING_REPRESENTATION)
                )
                .map(
                        arg -> arg = null
                )
                .collect(Collectors.toList());
    }

    private void createProperEngineCall(String functionCode, List<String> argumentsListWithoutCtx) {
        // With no arguments left, the call passes no argument array at all.
        if (argumentsListWithoutCtx.isEmpty()) {
            engine.call(functionCode, new OblevikContext());
        } else {
            engine.call(functionCode, new OblevikContext(), argumentsListWithoutCtx.toArray());
        }
    }
}
