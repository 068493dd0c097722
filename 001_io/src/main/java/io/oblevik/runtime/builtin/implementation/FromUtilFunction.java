/*
 * Implements the "from" util function: it reads the context value at the path taken from the
 * arguments and returns its tail, starting at the index in the second argument. Lists yield a
 * sublist and strings a substring, with the index clamped to the length. A missing value gives
 * null and any other type gives an error.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FromUtilFunction extends UtilFunction implements ContextualUtilFunction {


    public static final String CODE = "from";
    public static final FromUtilFunction INSTANCE = new FromUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        var target = ctx.get(path);
        return from(args, target);
    }

    private Object from(Object[] args, Object targetObject) {
        // The count is checked only after the context lookup, so a one-argument call still
        // resolves its path before failing.
        if (args.length < 2) {
            throw createMissingValueException("Second argument is required");
        }
        if (targetObject instanceof List list) {
            return handleList(args, list);
        } else if (null == targetObject) {
            return null;
        } else if (targetObject instanceof String s) {
            return handleString(args, s);
        }
        throw createUnsupportedTypeException(targetObject);
    }

    private String handleString(Object[] args, String s) {
        if (s.isEmpty()) {
            return s;
        }

        var index = toIndex(CODE, args[1]);
        // Clamping stops a large index from throwing: for "hello", index 3 gives "lo", and index
        // 10 gives min(10, 5) = 5, so "".
        return s.substring(Math.min(index, s.length()));
    }

    private Object handleList(Object[] args, List<Object> list) {
        if (!list.isEmpty()) {
            var index = toIndex(CODE, args[1]);
            return list.subList(Math.min(index, list.size()), list.size());
        }
        // An empty list gives null, unlike an empty string, which is returned unchanged.
        return null;
    }

    private OblevikRuntimeException createUnsupportedTypeException(Object target) {
        return createOblevikRuntimeException(CODE, "Unsupported type " + target.getClass().getSimpleName());
    }

    private OblevikRuntimeException createMissingValueException(String s) {
        return createOblevikRuntimeException(CODE, "Missing " + s);
    }
}
