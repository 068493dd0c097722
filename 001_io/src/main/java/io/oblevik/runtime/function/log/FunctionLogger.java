/*
 * Level-filtering logger for one function. Each is* check asks the resolver for the function's
 * effective level and tests whether that level's set contains the matching slf4j level. Each log
 * method writes to the slf4j logger only when its check passes. The level is looked up on every
 * call through the shared cache, so a changed level takes effect for existing loggers once the
 * cached entry expires.
 */
package io.oblevik.runtime.function.log;

import io.oblevik.runtime.model.Function;

import org.slf4j.Logger;
import org.slf4j.event.Level;

final class FunctionLogger implements RuntimeLogger {

    private final Logger logger;
    private final Function function;
    private final FunctionLogLevelResolver functionLogLevelResolver;

    FunctionLogger(Logger logger, Function function, FunctionLogLevelResolver functionLogLevelResolver) {
        this.logger = logger;
        this.function = function;
        this.functionLogLevelResolver = functionLogLevelResolver;
    }

    /**
     * Returns the slf4j logger's name, which FunctionLoggerCreator builds as "function." followed
     * by the function name.
     */
    public String getName() {
        return logger.getName();
    }

    @Override
    public boolean isTrace() {
        FunctionLogLevel functionFinalLogLevel = functionLogLevelResolver.getFunctionFinalLogLevel(function);
        // For example, WARN maps to {ERROR, WARN}, so isTrace, isDebug and isInfo are false and
        // only warn and error calls are written.
        return functionFinalLogLevel.getLevels().contains(Level.TRACE);
    }

    @Override
    public void trace(String format, Object... arguments) {
        if (isTrace()) {
            // The slf4j logger still applies its own configured threshold, so a message is written
            // only when both filters pass.
            logger.trace(format, arguments);
        }
    }

    @Override
    public boolean isDebug() {
        FunctionLogLevel functionFinalLogLevel = functionLogLevelResolver.getFunctionFinalLogLevel(function);
        return functionFinalLogLevel.getLevels().contains(Level.DEBUG);
    }

    @Override
    public void debug(String format, Object... arguments) {
        if (isDebug()) {
            logger.debug(format, arguments);
        }
    }

    @Override
    public boolean isInfo() {
        FunctionLogLevel functionFinalLogLevel = functionLogLevelResolver.getFunctionFinalLogLevel(function);
        return functionFinalLogLevel.getLevels().contains(Level.INFO);
    }

    @Override
    public void info(String format, Object... arguments) {
        if (isInfo()) {
            logger.info(format, arguments);
        }
    }

    @Override
    public boolean isWarn() {
        FunctionLogLevel functionFinalLogLevel = functionLogLevelResolver.getFunctionFinalLogLevel(function);
        return functionFinalLogLevel.getLevels().contains(Level.WARN);
    }

    @Override
    public void warn(String format, Object... arguments) {
        if (isWarn()) {
            logger.warn(format, arguments);
        }
    }

    @Override
    public boolean isError() {
        FunctionLogLevel functionFinalLogLevel = functionLogLevelResolver.getFunctionFinalLogLevel(function);
        return functionFinalLogLevel.getLevels().contains(Level.ERROR);
    }

    @Override
    public void error(String format, Object... arguments) {
        if (isError()) {
            logger.error(format, arguments);
        }
    }

}
