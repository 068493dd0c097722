/*
 * Accumulates engine settings through chained with-methods and turns them into a ParamEngineConfig
 * in build. Collection settings accumulate across calls, while each single-value setting is
 * replaced by the last call. build copies every collection, so later calls on the builder do not
 * alter a config already built, and it fills each unset single value with a default: map-based
 * parameter and function caches, a no-op idle checker, a new flight recorder and new properties.
 */
package io.oblevik.runtime.engine.config;

import io.oblevik.runtime.core.Properties;
import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.engine.annotated.RepositoryObjectKey;
import io.oblevik.runtime.engine.cache.MapFunctionCache;
import io.oblevik.runtime.engine.cache.MapPreparedParamCache;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.engine.core.function.FunctionRepository;
import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.parameter.ParamRepository;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.evict.IdleChecker;
import io.oblevik.runtime.evict.NopIdleChecker;
import io.oblevik.runtime.function.FunctionInvocationInterceptor;
import io.oblevik.runtime.level.OutputLevelArraySeparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fluent builder of {@link ParamEngineConfig}; what is not given gets a default.
 */
public class ParamEngineConfigBuilder {

    /**
     * Can only be turned on; no method turns it back off.
     */
    private boolean annotationScanDisabled;
    private final List<ParamRepository> parameterRepositories = new ArrayList<>();
    /**
     * RepositoryObjectKey equality is by name only, so a second repository under the same name
     * replaces the value, while the map keeps the first key object and with it the first order
     * value.
     */
    private final Map<RepositoryObjectKey, FunctionRepository> functionRepositories = new LinkedHashMap<>();
    /**
     * Registering a name again replaces the invoker but keeps its first position.
     */
    private final Map<String, FunctionInvoker> functionInvokers = new LinkedHashMap<>();
    private final List<FunctionInvocationInterceptor> interceptors = new ArrayList<>();
    private final Map<String, Type<? extends ValueHolder>> types = new LinkedHashMap<>();
    private final Map<String, Matcher> matchers = new LinkedHashMap<>();
    /**
     * Null until set; build then creates a new MapPreparedParamCache.
     */
    private PreparedParamCache parameterCache;
    /**
     * Null until set; build then creates a new MapFunctionCache.
     */
    private FunctionCache functionCache;
    /**
     * Starts as COMMA, and build falls back to COMMA again if null was passed in.
     */
    private OutputLevelArraySeparator outputLevelArraySeparator = OutputLevelArraySeparator.COMMA;
    private IdleChecker idleChecker;
    private OblevikFlightRecorder flightRecorder;
    private Properties properties;

    public static ParamEngineConfigBuilder paramEngineConfig() {
        return new ParamEngineConfigBuilder();
    }

    public ParamEngineConfigBuilder withAnnotationScanDisabled() {
        annotationScanDisabled = true;
        return this;
    }

    /**
     * Appends in call order; the same repository passed twice is added twice.
     */
    public ParamEngineConfigBuilder withParameterRepositories(ParamRepository... repositories) {
        parameterRepositories.addAll(Arrays.asList(repositories));
        return this;
    }

    public ParamEngineConfigBuilder withFunctionRepository(String name, int order, FunctionRepository repository) {
        functionRepositories.put(new RepositoryObjectKey(name, order), repository);
        return this;
    }

    public ParamEngineConfigBuilder withFunctionInvoker(String name, FunctionInvoker invoker) {
        functionInvokers.put(name, invoker);
        return this;
    }

    /**
     * Registers the invoker only when the condition holds.
     */
    public ParamEngineConfigBuilder withFunctionInvoker(String name, FunctionInvoker invoker, boolean condition) {
        // Keeps conditional registration inside one chain; with a false condition the builder is
        // returned unchanged.
        return condition ? withFunctionInvoker(name, invoker) : this;
    }

    /**
     * Appends after any interceptors already added, keeping the order of the given list.
     */
    public ParamEngineConfigBuilder withFunctionInvocationInterceptors(List<FunctionInvocationInterceptor> list) {
        interceptors.addAll(list);
        return this;
    }

    public ParamEngineConfigBuilder withFunctionInvocationInterceptor(FunctionInvocationInterceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    public ParamEngineConfigBuilder withParameterCache(PreparedParamCache cache) {
        parameterCache = cache;
        return this;
    }

    public ParamEngineConfigBuilder withFunctionCache(FunctionCache cache) {
        functionCache = cache;
        return this;
    }

    public ParamEngineConfigBuilder withType(String name, Type<? extends ValueHolder> type) {
        types.put(name, type);
        return this;
    }

    public ParamEngineConfigBuilder withMatcher(String name, Matcher matcher) {
        matchers.put(name, matcher);
        return this;
    }

    public ParamEngineConfigBuilder withOutputLevelArraySeparator(OutputLevelArraySeparator separator) {
        outputLevelArraySeparator = separator;
        return this;
    }

    public ParamEngineConfigBuilder withIdleChecker(IdleChecker checker) {
        idleChecker = checker;
        return this;
    }

    public ParamEngineConfigBuilder withFlightRecorder(OblevikFlightRecorder recorder) {
        flightRecorder = recorder;
        return this;
    }

    public ParamEngineConfigBuilder withProperties(Properties properties) {
        this.properties = properties;
        return this;
    }

    /**
     * Each call makes new defaults and new copies, so two configs built from one builder share
     * only the objects passed in explicitly.
     */
    public ParamEngineConfig build() {
        // The parameter repositories become an unmodifiable list through List.copyOf, which also
        // throws NullPointerException on a null element; the maps and the interceptor list are
        // mutable copies.
        return new ParamEngineConfig(
                annotationScanDisabled,
                List.copyOf(parameterRepositories),
                new LinkedHashMap<>(functionRepositories),
                new LinkedHashMap<>(functionInvokers),
                new ArrayList<>(interceptors),
                parameterCache != null ? parameterCache : new MapPreparedParamCache(),
                functionCache != null ? functionCache : new MapFunctionCache(),
                new LinkedHashMap<>(types),
                new LinkedHashMap<>(matchers),
                outputLevelArraySeparator != null ? outputLevelArraySeparator : OutputLevelArraySeparator.COMMA,
                idleChecker != null ? idleChecker : NopIdleChecker.getInstance(),
                flightRecorder != null ? flightRecorder : new OblevikFlightRecorder(),
                properties != null ? properties : new Properties());
    }
}
