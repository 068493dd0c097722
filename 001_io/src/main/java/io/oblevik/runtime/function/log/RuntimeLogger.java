/*
 * Logging contract for function code, with a check method and a write method for each of five
 * levels. FunctionLogger and the ListenableLogger decorator implement it, and each method is
 * tagged with a FetchSuggestion key.
 */
package io.oblevik.runtime.function.log;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;

public interface RuntimeLogger {

    @FetchSuggestion("suggester.log.isTrace")
    boolean isTrace();

    /**
     * format uses slf4j {} placeholders, filled from the arguments in order.
     */
    @FetchSuggestion("suggester.log.trace")
    void trace(String format, Object... arguments);

    @FetchSuggestion("suggester.log.isDebug")
    boolean isDebug();

    @FetchSuggestion("suggester.log.debug")
    void debug(String format, Object... arguments);

    @FetchSuggestion("suggester.log.isInfo")
    boolean isInfo();

    @FetchSuggestion("suggester.log.info")
    void info(String format, Object... arguments);

    @FetchSuggestion("suggester.log.isWarn")
    boolean isWarn();

    @FetchSuggestion("suggester.log.warn")
    void warn(String format, Object... arguments);

    @FetchSuggestion("suggester.log.isError")
    boolean isError();

    @FetchSuggestion("suggester.log.error")
    void error(String format, Object... arguments);

}
