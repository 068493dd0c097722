/*
 * Fields are final and set once through the generated all-argument constructor, whose parameters
 * follow the field order below. ParamEngineConfigBuilder fills it with defaults and with copies of
 * its collections, and ParamEngineFactory reads it back through the generated getters.
 */
package io.oblevik.runtime.engine.config;

import io.oblevik.runtime.core.Properties;
import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.engine.annotated.RepositoryObjectKey;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.engine.core.function.FunctionRepository;
import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.parameter.ParamRepository;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.evict.IdleChecker;
import io.oblevik.runtime.function.FunctionInvocationInterceptor;
import io.oblevik.runtime.level.OutputLevelArraySeparator;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Configuration of a parameter engine, built by {@link ParamEngineConfigBuilder}.
 */
@Getter
@AllArgsConstructor
public class ParamEngineConfig {

    /**
     * Turned on only through the builder's withAnnotationScanDisabled.
     */
    private final boolean annotationScanDisabled;
    private final List<ParamRepository> parameterRepositories;
    /**
     * Keyed by name and order; the factory sorts by these keys, so insertion order in the map does
     * not decide which repository comes first.
     */
    private final Map<RepositoryObjectKey, FunctionRepository> functionRepositories;
    private final Map<String, FunctionInvoker> functionInvokers;
    private final List<FunctionInvocationInterceptor> functionInvocationInterceptors;
    /**
     * The factory hands this same instance to both the parameter preparer and the engine, so both
     * work on the same entries.
     */
    private final PreparedParamCache parameterCache;
    private final FunctionCache functionCache;
    /**
     * Types by name; the factory registers all of them in a type repository used by the level
     * preparer.
     */
    private final Map<String, Type<? extends ValueHolder>> types;
    private final Map<String, Matcher> matchers;
    private final OutputLevelArraySeparator outputLevelArraySeparator;
    private final IdleChecker idleChecker;
    private final OblevikFlightRecorder flightRecorder;
    private final Properties properties;
}
