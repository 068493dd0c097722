/*
 * Shared helper for util functions whose first argument is a context path. getContextPath converts
 * args[0] to a string and throws when args is null or empty or that string is blank.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.TypeConverter;

import org.apache.commons.lang3.StringUtils;

public interface ContextualUtilFunction {

default String getContextPath(TypeConverter converter, Object[] args) {
    final int contextPathIndex = 0;
    if (args == null || args.length == 0) {
        throw new OblevikRuntimeException("No arguments provided, arguments must contains at least one argument with context path");
    }
    final String path = converter.getString(args[contextPathIndex]);
    if (StringUtils.isBlank(path)) {
        throw new OblevikRuntimeException("No arguments provided, arguments must contains at least one argument with context path");
    }
    return path;
}
}
