/*
 * get resolves a parameter in four steps: the preparer supplies the prepared parameter, the input
 * level values come from the context or from level creator functions, those values are shaped and
 * normalized into string arrays, and matching rows are found either in an in-memory index or
 * through the preparer's entry lookup. Each matched row's output cells are then decoded, with
 * array levels split, into a MultiValue. Function calls and digests go to the function manager and
 * the function provider. The context's level values are shared: the engine writes computed ones
 * back into it.
 */
package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.core.Properties;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.exception.TordeTraException;
import io.oblevik.runtime.engine.core.function.BasicFunctionManager;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvocationException;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.engine.core.function.FunctionProvider;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.prepared.BasicParamPreparer;
import io.oblevik.runtime.engine.core.prepared.InputValueNormalizer;
import io.oblevik.runtime.engine.core.prepared.PreparedLevel;
import io.oblevik.runtime.engine.core.prepared.PreparedOutput;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.ext.FunctionInvokerInterceptor;
import io.oblevik.runtime.level.LevelArraySplitter;
import io.oblevik.runtime.level.LevelArraySplitter.DecoderConfiguration;
import io.oblevik.runtime.level.LevelArraySplitter.SplitConfiguration;
import io.oblevik.runtime.level.OutputLevelArraySeparator;
import io.oblevik.runtime.model.Type;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The parameter engine: finds the rows of a parameter that match the input level values of a context, and calls
 * functions.
 */
public class TordeTraEngine implements ParamEngine {

    private final BasicParamPreparer preparer;
    private final BasicFunctionManager functionManager;
    private final OutputLevelArraySeparator arraySeparator;
    private final Properties properties;
    private final ParamEngineRuntimeConfig runtimeConfig;
    private final LevelArraySplitter arraySplitter = new LevelArraySplitter();

    /**
     * Runs level creators; without it they are called through the function manager.
     */
    @Setter
    private FunctionInvokerInterceptor invokerInterceptor;

    public TordeTraEngine(BasicParamPreparer preparer, BasicFunctionManager functionManager, Map<String, FunctionInvoker> invokers,
                          PreparedParamCache paramCache,
                          OutputLevelArraySeparator arraySeparator, Properties properties) {
        this.preparer = preparer;
        this.functionManager = functionManager;
        this.arraySeparator = arraySeparator;
        this.properties = properties;
        // Built once, so runtimeConfiguration returns the same object each time, holding the
        // invokers, the cache, the preparer and the manager's function provider.
        this.runtimeConfig = new RuntimeConfig(invokers, paramCache, preparer, functionManager.getFunctionProvider());
    }

    @Override
    public ParamValue get(String uid, ParamContext ctx) {
        PreparedParameter pp = preparer.getPreparedParameter(uid);
        // Called before any matching, so it runs even when the lookup below fails.
        pp.touch();

        Object[] levelValues = levelValues(pp, ctx);
        // For example, level values ["A", List.of(1, 2), null] are shaped to [[A], [1, 2], []]
        // before normalizing; the properties flag is passed on to decide whether a value that
        // cannot be normalized throws.
        String[][] input = InputValueNormalizer.normalize(pp, shape(levelValues), properties.isThrowOnNormalizeInputValueException());

        // In-memory parameters match against their index using the levels; the others query
        // entries by parameter id, each wrapped as a PreparedOutput with the count of input
        // levels.
        List<PreparedOutput> rows = pp.isInMemory()
                ? pp.getIndex().match(pp.getLevels(), input)
                : preparer.findEntries(pp.getId(), input).stream().map(e -> new PreparedOutput(e, pp.getInputLevelsCount())).toList();

        // No row: a nullable parameter yields null rather than an empty value; otherwise the
        // message carries the uid and the normalized input, for example "rate [[A], [1, 2]]".
        if (rows.isEmpty()) {
            if (pp.getMetadata().isNullable()) {
                return null;
            }
            throw new ParameterValueNotFoundException(uid + " " + Arrays.deepToString(input));
        }
        // One MultiValue per matched row, in the order the match returned them.
        MultiValue[] values = rows.stream().map(row -> toMultiValue(pp, row, ctx)).toArray(MultiValue[]::new);
        return new ParamValueImpl(values, pp.getMetadata());
    }

    /**
     * The level values the context holds, or else the values the level creators compute, which the context then
     * holds.
     */
    private Object[] levelValues(PreparedParameter pp, ParamContext ctx) {
        // Explicit values take precedence even when some levels have creators; an empty array also
        // counts as explicit, since only null leads to the creators.
        Object[] explicit = ctx != null ? ctx.getLevelValues() : null;
        if (explicit != null) {
            return explicit;
        }
        // computed first: a creator that calls the engine resets the level values of the context
        Object[] values = new Object[pp.getInputLevelsCount()];
        // Levels without a creator stay null here, which shape turns into an empty value list.
        for (int i = 0; i < values.length; i++) {
            PreparedLevel level = pp.getLevels()[i];
            if (level.getLevelCreator() != null) {
                values[i] = create(pp, level, ctx);
            }
        }
        // Without a context the computed values serve only this call.
        if (ctx != null) {
            ctx.setLevelValues(values);
        }
        return values;
    }

    private Object create(PreparedParameter pp, PreparedLevel level, ParamContext ctx) {
        String creator = level.getLevelCreator().getName();
        try {
            // When set, the interceptor takes the place of the function manager for creators;
            // either one gets the context as its only argument.
            return invokerInterceptor != null
                    ? invokerInterceptor.invokeFunction(creator, ctx)
                    : functionManager.invokeFunction(creator, ctx);
        } catch (TordeTraException e) {
            // Engine exceptions pass through unchanged; any other runtime failure is wrapped with
            // the parameter, level and creator names.
            throw e;
        } catch (RuntimeException e) {
            throw new FunctionInvocationException("Level creator failed: parameter " + pp.getName()
                    + ", level " + level.getName() + ", creator " + creator, e);
        }
    }

    /**
     * Each level value as an array of values: null gives none, arrays and collections give their elements, holders
     * give their value.
     */
    private static Object[][] shape(Object[] levelValues) {
        // The outer array keeps one slot per level value, even when the value gives no elements.
        Object[][] shaped = new Object[levelValues.length][];
        for (int i = 0; i < levelValues.length; i++) {
            Object[] values = toArray(levelValues[i]);
            for (int k = 0; k < values.length; k++) {
                // Holders are unwrapped element by element in the copy, never in the caller's
                // array.
                values[k] = values[k] instanceof ValueHolder ? ((ValueHolder) values[k]).getValue() : values[k];
            }
            shaped[i] = values;
        }
        return shaped;
    }

    private static Object[] toArray(Object value) {
        if (value == null) {
            return new Object[0];
        }
        if (value instanceof Object[]) {
            // Cloned, so unwrapping holders in shape does not write into the context's own array.
            return ((Object[]) value).clone();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        // Primitive arrays are boxed element by element; for example int[]{1, 2} becomes
        // Object[]{1, 2}.
        if (value.getClass().isArray()) {
            Object[] boxed = new Object[Array.getLength(value)];
            Arrays.setAll(boxed, k -> Array.get(value, k));
            return boxed;
        }
        // Any other value becomes a one-element array.
        return new Object[]{value};
    }

    private MultiValue toMultiValue(PreparedParameter pp, PreparedOutput row, ParamContext ctx) {
        int inputCount = pp.getInputLevelsCount();
        // Output levels follow the input levels in getLevels(); with 5 levels and 2 inputs, cells
        // has 3 slots, filled from levels 2, 3 and 4 and row cells 0, 1 and 2.
        Object[] cells = new Object[pp.getLevels().length - inputCount];
        for (int k = 0; k < cells.length; k++) {
            PreparedLevel level = pp.getLevels()[inputCount + k];
            String cell = row.getLevel(k);
            // Array levels split the raw cell with the configured separator and decode each part;
            // other levels decode the cell as one value. Both pass the context to the decoder.
            cells[k] = level.isArray()
                    ? arraySplitter.split(cell, new SplitConfiguration(level.getType(), arraySeparator), new DecoderConfiguration(level.getDecoder(), ctx))
                    : level.getDecoder().decode(cell, level.getType(), ctx);
        }
        return new MultiValue(cells, pp.getOutputIndexMap());
    }

    @Override
    public Object callFunction(String uid, Object... args) {
        // Goes straight to the function manager; the invoker interceptor is used only for level
        // creators.
        return functionManager.invokeFunction(uid, args);
    }

    @Override
    public String getDigest(Type type, String uid) {
        // Functions and flows resolve through the same function provider, so a flow uid is looked
        // up exactly like a function uid.
        switch (type) {
            case PARAMETER:
                return preparer.getPreparedParameter(uid).getMetadata().getDigest();
            case FUNCTION:
            case FLOW:
                return getFunction(uid).getDigest();
            default:
                return null;
        }
    }

    private Function getFunction(String uid) {
        return runtimeConfig.getFunctionProvider().getFunction(uid);
    }

    @Override
    public ParamEngineRuntimeConfig runtimeConfiguration() {
        return runtimeConfig;
    }

    /**
     * The generated getters implement the interface's four methods; getParamPreparer returns the
     * concrete BasicParamPreparer as a covariant return type.
     */
    @Getter
    @AllArgsConstructor
    private static class RuntimeConfig implements ParamEngineRuntimeConfig {
        private final Map<String, FunctionInvoker> invokers;
        private final PreparedParamCache paramCache;
        private final BasicParamPreparer paramPreparer;
        private final FunctionProvider functionProvider;
    }
}
