/*
 * Wires the parts of a ParamEngineConfig into a running TordeTraEngine. Registries for types,
 * matchers and invokers are filled from the config maps, the function repositories are ordered and
 * put behind a provider backed by the function cache, and the parameter preparer combines the
 * parameter repositories, parameter cache, a level preparer, the idle checker and the flight
 * recorder. The engine then receives the preparer, the function manager and the same parameter
 * cache the preparer uses.
 */
package io.oblevik.runtime.engine.config;

import io.oblevik.runtime.engine.core.ParamEngine;
import io.oblevik.runtime.engine.core.TordeTraEngine;
import io.oblevik.runtime.engine.core.function.DefaultFunctionProvider;
import io.oblevik.runtime.engine.core.function.FunctionProvider;
import io.oblevik.runtime.engine.core.function.FunctionRepository;
import io.oblevik.runtime.engine.core.function.MapInvokerRepository;
import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.prepared.BasicLevelPreparer;
import io.oblevik.runtime.engine.core.prepared.BasicParamPreparer;
import io.oblevik.runtime.engine.core.repository.MapRepository;
import io.oblevik.runtime.engine.core.type.MapTypeRepository;
import io.oblevik.runtime.function.FunctionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds a parameter engine from its configuration.
 */
@Slf4j
public class ParamEngineFactory {

    public ParamEngine createParamEngine(ParamEngineConfig conf) {
        MapTypeRepository types = new MapTypeRepository();
        types.registerAll(conf.getTypes());
        MapRepository<Matcher> matchers = new MapRepository<>();
        matchers.registerAll(conf.getMatchers());
        MapInvokerRepository invokers = new MapInvokerRepository();
        invokers.registerAll(conf.getFunctionInvokers());

        // Sorted by RepositoryObjectKey, ascending order then name; for example keys (a,2), (b,1),
        // (a0,1) give the repositories of a0, b and then a.
        List<FunctionRepository> functionRepositories = conf.getFunctionRepositories().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
        FunctionProvider provider = new DefaultFunctionProvider(conf.getFunctionCache(), functionRepositories);
        FunctionManager functionManager = new FunctionManager(invokers, provider);
        // The manager gets a new list, not the config's own list object.
        functionManager.registerInterceptors(new ArrayList<>(conf.getFunctionInvocationInterceptors()));

        BasicParamPreparer preparer = new BasicParamPreparer(conf.getParameterRepositories(), conf.getParameterCache(),
                new BasicLevelPreparer(types, matchers), conf.getIdleChecker(), conf.getFlightRecorder());

        // Logs only the names of what was registered, not the objects.
        log.debug("function repositories: {}, invokers: {}, types: {}, matchers: {}", conf.getFunctionRepositories().keySet(),
                conf.getFunctionInvokers().keySet(), conf.getTypes().keySet(), conf.getMatchers().keySet());
        return new TordeTraEngine(preparer, functionManager, invokers.registeredItems(), conf.getParameterCache(),
                conf.getOutputLevelArraySeparator(), conf.getProperties());
    }
}
