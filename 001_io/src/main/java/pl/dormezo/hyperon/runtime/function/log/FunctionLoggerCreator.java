/*
 * Builds the per-function logger that CachedGroovyShell caches with each compiled function. Every
 * logger wraps an SLF4J logger named after the function and a FunctionLogLevelResolver. It is
 * further wrapped in a ListenableLogger when listeners were configured. Loggers get a resolver
 * only if setHyperonEngine was called before createLogger; loggers made earlier hold null.
 */
package pl.dormezo.hyperon.runtime.function.log;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.hyperon.runtime.model.Function;

/**
 * Creator of function logger
 */
public final class FunctionLoggerCreator {
    private static final Logger log = LoggerFactory.getLogger(FunctionLoggerCreator.class);
    private static final String LOGGER_NAME_PATTERN = "function.%s";

    /**
     * The same collection is handed to every ListenableLogger created here, so a change to one
     * logger's listeners shows in all of them.
     */
    private final Collection<LogListener> logListeners;
    private final FunctionLogLevelCache logLevelCache;
    /**
     * Null until setHyperonEngine; each call replaces it with a resolver over the same
     * logLevelCache.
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
     * Create logger for function, a ListenableLogger when listeners are configured.
     */
    public HyperonLogger createLogger(Function function) {
        // For example, a function named premium logs under function.premium.
        String loggerName = String.format(LOGGER_NAME_PATTERN, function.getName());
        Logger logger = LoggerFactory.getLogger(loggerName);
        // Null or empty listeners give a plain FunctionLogger.
        if (CollectionUtils.isNotEmpty(logListeners)) {
            return new ListenableLogger(new FunctionLogger(logger, function, functionLogLevelResolver), logListeners);
        } else {
            return new FunctionLogger(logger, function, functionLogLevelResolver);
        }
    }

    public void setHyperonEngine(HyperonEngine hyperonEngine) {
        this.functionLogLevelResolver = new FunctionLogLevelResolver(hyperonEngine, logLevelCache);
        log.info("using function log level resolver: {}", functionLogLevelResolver);
    }
}
