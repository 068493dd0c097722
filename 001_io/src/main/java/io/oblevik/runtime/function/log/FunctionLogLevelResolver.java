/*
 * Works out each function's effective log level. It uses a fresh cached value if there is one.
 * Otherwise it asks the engine for the system.function.logging.level parameter, with the
 * function's code in the context, and falls back to the level set on the function itself. The
 * result is cached under the code, so a changed parameter reaches a function only after its cache
 * entry expires.
 */
package io.oblevik.runtime.function.log;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.ParameterValueNotFoundException;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.output.GettingWrongTypeException;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.Function;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FunctionLogLevelResolver {

    private static final String SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_NAME = "system.function.logging.level";
    private static final String SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_CTX_CODE = "code";

    private final OblevikEngine oblevikEngine;
    private final FunctionLogLevelCache cache;

    public FunctionLogLevelResolver(OblevikEngine oblevikEngine, FunctionLogLevelCache cache) {
        this.oblevikEngine = oblevikEngine;
        this.cache = cache;
    }

    public FunctionLogLevelResolver(OblevikEngine oblevikEngine) {
        this(oblevikEngine, new FunctionLogLevelCache());
    }

    /**
     * Whatever is chosen is cached, including the function's own level when the parameter yields
     * nothing.
     */
    public FunctionLogLevel getFunctionFinalLogLevel(Function function) {
        String code = function.getCode();
        FunctionLogLevel logLevel = cache.get(code);
        if (logLevel == null) {
            logLevel = getFunctionSystemLogLevel(code)
                    .orElse(function.getLogLevel());
            cache.put(code, logLevel);
        }
        return logLevel;
    }

    /**
     * Empty when the engine returns null, when the parameter or its value is missing, or on an
     * engine runtime error. A value that is not a level name is logged as an error and also gives
     * empty.
     */
    public Optional<FunctionLogLevel> getFunctionSystemLogLevel(String functionCode) {
        OblevikContext ctx = new OblevikContext()
                .set(SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_CTX_CODE, functionCode);
        try {
            ParamValue paramValue = oblevikEngine.get(SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_NAME, ctx);
            if (paramValue == null) {
                return Optional.empty();
            }
            // Lower-case text is accepted because it is upper-cased first, so "debug" becomes
            // DEBUG.
            return Optional.of(FunctionLogLevel.valueOf(getRawFunctionLogLevel(paramValue)));
        } catch (GettingWrongTypeException | IllegalArgumentException exc) {
            log.error("Parameter " + SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_NAME + " contains value that is not an acceptable logging level.");
        } catch (UnknownParameterException | ParameterValueNotFoundException | OblevikRuntimeException ignored) {
        }
        return Optional.empty();
    }

    private String getRawFunctionLogLevel(ParamValue paramValue) {
        // A null string becomes empty text, which valueOf rejects, ending in the error branch.
        return paramValue.getString() != null ? paramValue.getString().toUpperCase() : "";
    }

    @Override
    public String toString() {
        return "FunctionLogLevelResolver[cache=" + cache + "]";
    }

}
