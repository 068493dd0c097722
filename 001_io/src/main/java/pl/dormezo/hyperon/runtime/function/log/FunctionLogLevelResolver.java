/*
 * Decides the log level for a function. A value of the system parameter
 * system.function.logging.level, looked up with the function code in the context, takes priority
 * over the level set on the function itself. Results are stored in FunctionLogLevelCache by code,
 * so the engine is queried once per code per cache lifetime, whichever of the two sources supplied
 * the level.
 */
package pl.dormezo.hyperon.runtime.function.log;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.ParameterValueNotFoundException;
import org.tordetra.engine.core.UnknownParameterException;
import org.tordetra.engine.core.output.GettingWrongTypeException;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.model.Function;

/**
 * Resolves function log level.
 */
public class FunctionLogLevelResolver {
    private static final Logger log = LoggerFactory.getLogger(FunctionLogLevelResolver.class);
    private static final String SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_NAME = "system.function.logging.level";
    private static final String SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_CTX_CODE = "code";

    private final HyperonEngine hyperonEngine;
    /**
     * The same cache instance across resolvers when FunctionLoggerCreator supplies its own.
     */
    private final FunctionLogLevelCache cache;

    public FunctionLogLevelResolver(HyperonEngine hyperonEngine, FunctionLogLevelCache cache) {
        this.hyperonEngine = hyperonEngine;
        this.cache = cache;
    }

    public FunctionLogLevelResolver(HyperonEngine hyperonEngine) {
        this(hyperonEngine, new FunctionLogLevelCache());
    }

    /**
     * Get final function log level.
     * The System Parameter level takes priority over the function's own level.
     */
    public FunctionLogLevel getFunctionFinalLogLevel(Function function) {
        String code = function.getCode();
        FunctionLogLevel logLevel = cache.get(code);
        if (logLevel == null) {
            // On a miss, asks the engine and falls back to the function's own level. The fallback
            // is cached too, so a parameter value added later takes effect only after the entry
            // expires.
            logLevel = getFunctionSystemLogLevel(code)
                    .orElse(function.getLogLevel());
            cache.put(code, logLevel);
        }
        return logLevel;
    }

    /**
     * Get function's log level configured in System Parameter.
     * In case when parameter not exists return empty Optional.
     */
    public Optional<FunctionLogLevel> getFunctionSystemLogLevel(String functionCode) {
        // The parameter is evaluated with the function code set under the context key code.
        HyperonContext ctx = new HyperonContext()
                .set(SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_CTX_CODE, functionCode);

        try {
            ParamValue paramValue = hyperonEngine.get(SYSTEM_FUNCTION_LOG_LEVEL_PARAMETER_NAME, ctx);
            // No value for this code means the function's own level applies.
            if (paramValue == null) {
                return Optional.empty();
            }
            // For example, a parameter value debug becomes DEBUG and is passed to
            // FunctionLogLevel.valueOf. A value naming no constant throws
            // IllegalArgumentException, which is caught below.
            return Optional.of(FunctionLogLevel.valueOf(getRawFunctionLogLevel(paramValue)));
        } catch (GettingWrongTypeException | IllegalArgumentException exc) {
            log.error("Parameter system.function.logging.level contains value that is not an acceptable logging level.");
        } catch (UnknownParameterException
                 | ParameterValueNotFoundException
                 | HyperonRuntimeException ignored) {
            // parameter not available, fall back to empty
        }
        // Reached only after one of the caught exceptions.
        return Optional.empty();
    }

    private String getRawFunctionLogLevel(ParamValue paramValue) {
        // A null string maps to the empty name, which valueOf rejects, so it ends as an empty
        // Optional through the IllegalArgumentException branch.
        return paramValue.getString() != null ? paramValue.getString().toUpperCase() : "";
    }

    @Override
    public String toString() {
        return "FunctionLogLevelResolver[cache=" + cache + "]";
    }
}
