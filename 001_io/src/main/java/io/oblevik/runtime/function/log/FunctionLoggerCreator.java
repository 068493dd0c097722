/*
 * Builds a RuntimeLogger for each function, named from the function's name and filtered by a
 * resolver bound to the engine. It wraps the logger in a ListenableLogger when listeners are
 * configured. One cache instance is shared by every resolver this creator makes, so cached levels
 * survive a later engine change.
 */
package io.oblevik.runtime.function.log;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.model.Function;

import java.util.Collection;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public final class FunctionLoggerCreator {

    private static final String LOGGER_NAME_PATTERN = "function.%s";

    private final Collection<LogListener> logListeners;
    private final FunctionLogLevelCache logLevelCache;

    /**
     * Replaced on each setOblevikEngine call; loggers already created keep the resolver they were
     * built with.
     */
    private FunctionLogLevelResolver functionLogLevelResolver;

    public FunctionLoggerCreator(Collection<LogListener> logListeners, FunctionLogLevelCache logLevelCache) {
        this.logListeners = logListeners;
        this.logLevelCache = logLevelCache;
    }

    public FunctionLoggerCreator(Collection<LogListener> logListeners) {
        this(logListeners, new FunctionLogLevelCache());
    }

    public FunctionLoggerCreator() {
        this(Collections.emptyList());
    }

    /**
     * The resolver exists only after setOblevikEngine; loggers created before then hold a null
     * resolver and fail on their first level check.
     */
    public RuntimeLogger createLogger(Function function) {
        // A function named "calc" gets the logger "function.calc".
        String loggerName = String.format(LOGGER_NAME_PATTERN, function.getName());
        Logger logger = LoggerFactory.getLogger(loggerName);
        // A null or empty listener collection skips the wrapper, as with the no-argument
        // constructor's empty list.
        if (CollectionUtils.isNotEmpty(logListeners)) {
            return new ListenableLogger(new FunctionLogger(logger, function, functionLogLevelResolver), logListeners);
        }
        return new FunctionLogger(logger, function, functionLogLevelResolver);
    }

    public void setOblevikEngine(OblevikEngine oblevikEngine) {
        this.functionLogLevelResolver = new FunctionLogLevelResolver(oblevikEngine, logLevelCache);
        log.info("using function log level resolver: {}", functionLogLevelResolver);
    }

}
