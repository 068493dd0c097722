/*
 * Singleton registry that routes a util function name to its UtilFunction implementation. execute
 * trims the name, looks it up in a fixed map and passes the context and arguments to that
 * function. Unknown names raise OblevikRuntimeException listing every supported name.
 */
package io.oblevik.runtime.builtin.executor;

import io.oblevik.runtime.builtin.implementation.AddUtilFunction;
import io.oblevik.runtime.builtin.implementation.DiffUtilFunction;
import io.oblevik.runtime.builtin.implementation.EqualsUtilFunction;
import io.oblevik.runtime.builtin.implementation.ExistUtilFunction;
import io.oblevik.runtime.builtin.implementation.FormatUtilFunction;
import io.oblevik.runtime.builtin.implementation.FromUtilFunction;
import io.oblevik.runtime.builtin.implementation.GetUtilFunction;
import io.oblevik.runtime.builtin.implementation.GreaterThanEqualsUtilFunction;
import io.oblevik.runtime.builtin.implementation.GreaterThanUtilFunction;
import io.oblevik.runtime.builtin.implementation.IsBlankUtilFunction;
import io.oblevik.runtime.builtin.implementation.IsEmptyUtilFunction;
import io.oblevik.runtime.builtin.implementation.LessThanEqualsUtilFunction;
import io.oblevik.runtime.builtin.implementation.LessThanUtilFunction;
import io.oblevik.runtime.builtin.implementation.NotBlankUtilFunction;
import io.oblevik.runtime.builtin.implementation.NotEmptyUtilFunction;
import io.oblevik.runtime.builtin.implementation.SizeUtilFunction;
import io.oblevik.runtime.builtin.implementation.ToUtilFunction;
import io.oblevik.runtime.builtin.implementation.TrimUtilFunction;
import io.oblevik.runtime.builtin.implementation.UtilFunction;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.NoArgsConstructor;

import static lombok.AccessLevel.PRIVATE;

@NoArgsConstructor(access = PRIVATE)
public class UtilFunctionExecutorImpl implements UtilFunctionExecutor {

/**
 * Shared instance; the constructor is private, so this is the only instance created here.
 */
public static UtilFunctionExecutor INSTANCE = new UtilFunctionExecutorImpl();

/**
 * Map.ofEntries builds an immutable map and throws IllegalArgumentException on duplicate keys, so
 * a name registered twice fails when INSTANCE is constructed. Its iteration order is unspecified.
 */
private final Map<String, UtilFunction> FUNCTION_IMPLEMENTATION = Map.ofEntries(
        Map.entry(GetUtilFunction.CODE, GetUtilFunction.INSTANCE),
        Map.entry(ExistUtilFunction.CODE, ExistUtilFunction.INSTANCE),
        Map.entry(IsBlankUtilFunction.CODE, IsBlankUtilFunction.INSTANCE),
        Map.entry(NotBlankUtilFunction.CODE, NotBlankUtilFunction.INSTANCE),
        Map.entry(IsEmptyUtilFunction.CODE, IsEmptyUtilFunction.INSTANCE),
        Map.entry(NotEmptyUtilFunction.CODE, NotEmptyUtilFunction.INSTANCE),
        Map.entry(SizeUtilFunction.CODE, SizeUtilFunction.INSTANCE),
        Map.entry(TrimUtilFunction.CODE, TrimUtilFunction.INSTANCE),
        Map.entry(FromUtilFunction.CODE, FromUtilFunction.INSTANCE),
        Map.entry(AddUtilFunction.CODE, AddUtilFunction.INSTANCE),
        Map.entry(ToUtilFunction.CODE, ToUtilFunction.INSTANCE),
        Map.entry(DiffUtilFunction.CODE, DiffUtilFunction.INSTANCE),
        Map.entry(FormatUtilFunction.CODE, FormatUtilFunction.INSTANCE),
        Map.entry(EqualsUtilFunction.CODE, EqualsUtilFunction.INSTANCE),
        Map.entry(LessThanUtilFunction.CODE, LessThanUtilFunction.INSTANCE),
        Map.entry(LessThanEqualsUtilFunction.CODE, LessThanEqualsUtilFunction.INSTANCE),
        Map.entry(GreaterThanUtilFunction.CODE, GreaterThanUtilFunction.INSTANCE),
        Map.entry(GreaterThanEqualsUtilFunction.CODE, GreaterThanEqualsUtilFunction.INSTANCE)
);

@Override
public Object execute(String code, OblevikContext context, Object[] args) {
    // Trimming lets names with surrounding spaces match. The null check must come first because an
    // immutable Map.ofEntries map throws NullPointerException from containsKey(null).
    final var functionCode = code == null ? null : code.trim();
    if (functionCode != null && FUNCTION_IMPLEMENTATION.containsKey(functionCode)) {
        final var utilFunction = FUNCTION_IMPLEMENTATION.get(functionCode);
        // Null arguments become an empty array, so every function can test args.length without a
        // null check of its own.
        return utilFunction.call(context, args == null ? new Object[] {} : args);
    } else {
        // The keys are copied into a TreeSet to give a stable alphabetical list in the message.
        // The untrimmed code is echoed as received.
        throw new OblevikRuntimeException("Util function '%s' is not supported, supported functions: %s".formatted(code, new TreeSet<>(FUNCTION_IMPLEMENTATION.keySet())));
    }
}

@Override
public Set<String> supportedFunctions() {
    // Returns the immutable map's own key view, which callers cannot modify.
    return FUNCTION_IMPLEMENTATION.keySet();
}
}
