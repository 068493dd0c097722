/*
 * Decorates a HyperonLogger so that every message sent to it also reaches listeners. Each log
 * method first forwards the call unchanged to the wrapped logger. It then formats the message and
 * calls every listener with its level, whether or not that level is enabled on the wrapped logger;
 * the is* checks only delegate.
 */
package pl.dormezo.hyperon.runtime.function.log;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger that provides listeners that are able to receive logs during evaluation.
 */
public final class ListenableLogger implements HyperonLogger {
    private final HyperonLogger logger;
    private final Collection<LogListener> listeners;

    public ListenableLogger(HyperonLogger logger, Collection<LogListener> listeners) {
        this.logger = logger;
        this.listeners = listeners;
    }

    public Collection<LogListener> getListeners() {
        // Returns the live collection when it has elements, and CachedGroovyShell edits that
        // collection in place; null or empty gives an immutable empty list.
        return CollectionUtils.isEmpty(listeners) ? Collections.emptyList() : listeners;
    }

    private void listen(Level level, String msg, Object... args) {
        // Uses SLF4J placeholder formatting, e.g. rate={} with 5 gives rate=5; listeners get the
        // finished text, not the format and arguments.
        String message = MessageFormatter.arrayFormat(msg, args).getMessage();
        listeners.forEach(listener -> listener.listen(level, message));
    }

    @Override
    public boolean isTrace() {
        return logger.isTrace();
    }

    @Override
    public void trace(String format, Object... arguments) {
        logger.trace(format, arguments);
        // Listeners run after the wrapped logger, on every call regardless of level; each log
        // method below keeps the same order.
        listen(Level.TRACE, format, arguments);
    }

    @Override
    public boolean isDebug() {
        return logger.isDebug();
    }

    @Override
    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
        listen(Level.DEBUG, format, arguments);
    }

    @Override
    public boolean isInfo() {
        return logger.isInfo();
    }

    @Override
    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
        listen(Level.INFO, format, arguments);
    }

    @Override
    public boolean isWarn() {
        return logger.isWarn();
    }

    @Override
    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
        listen(Level.WARN, format, arguments);
    }

    @Override
    public boolean isError() {
        return logger.isError();
    }

    @Override
    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
        listen(Level.ERROR, format, arguments);
    }

}
