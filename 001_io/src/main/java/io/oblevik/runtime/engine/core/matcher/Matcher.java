package io.oblevik.runtime.engine.core.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * Tells whether an input value matches the pattern of a matrix cell.
 */
public interface Matcher {

    /**
     * @param value   normalized input value, may be null
     * @param pattern raw matrix cell
     * @param type    type of the level
     */
    <T extends ValueHolder> boolean matches(String value, String pattern, Type<T> type);
}
