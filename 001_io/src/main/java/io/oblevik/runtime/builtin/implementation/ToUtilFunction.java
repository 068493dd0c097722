/*
 * Returns the leading part of a value found in the context, either the first characters of a
 * string or the first elements of a collection. call resolves a path with getContextPath and reads
 * the target from the context. It hands the target to to(), which checks the arguments, picks the
 * string or collection branch and raises runtime errors for anything else.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;

import lombok.NoArgsConstructor;

import static lombok.AccessLevel.PRIVATE;

@NoArgsConstructor(access = PRIVATE)
public class ToUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "to";

    public static final ToUtilFunction INSTANCE = new ToUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        var target = ctx.<Object>get(path);
        return to(args, target);
    }

    /**
     * A null target yields null before the argument count is checked, so a missing second argument
     * is only reported when the value exists.
     */
    private Object to(Object[] args, Object targetObject) {
        if (targetObject == null) {
            return null;
        }

        if (args.length < 2) {
            throw createMissingValueException("Second argument is required");
        }

        if (targetObject instanceof String str) {
            return handleString(args, str);
        }

        if (targetObject instanceof Collection<?> collection) {
            return handleList(args, collection);
        }

        throw createUnsupportedTypeException(targetObject);
    }

    /**
     * An empty string is returned before the index is parsed, so an invalid index goes unnoticed
     * there. Example: "hello" with index 3 gives "hel", and index 10 is clamped to 5 and gives
     * "hello".
     */
    private String handleString(Object[] args, String text) {
        if (text.isEmpty()) {
            return text;
        }

        var index = toIndex(CODE, args[1]);

        return text.substring(0, Math.min(index, text.length()));
    }

    /**
     * Unlike strings, an empty collection yields null. The collection is copied to a list because
     * Collection has no subList, and the order is its iteration order; index 2 on [a, b, c] gives
     * [a, b].
     */
    private Object handleList(Object[] args, Collection<?> collection) {
        if (collection.isEmpty()) {
            return null;
        }

        var index = toIndex(CODE, args[1]);
        return collection.stream()
                .toList()
                .subList(0, Math.min(index, collection.size()));
    }

    private OblevikRuntimeException createUnsupportedTypeException(Object target) {
        return createOblevikRuntimeException(CODE, "Unsupported type " + target.getClass().getSimpleName());
    }

    private OblevikRuntimeException createMissingValueException(String value) {
        return createOblevikRuntimeException(CODE, "Missing " + value);
    }
}
