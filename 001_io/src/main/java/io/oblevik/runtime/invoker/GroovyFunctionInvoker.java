/*
 * Evaluates GroovyFunction objects through a single CachedGroovyShell owned by this invoker.
 * invoke checks the function type and binds the declared argument names to the passed values by
 * position in a fresh Binding. It then evaluates through the shell, optionally with a
 * caller-supplied GroovyCache, and records elapsed time in the FUNCTION profiler. Global objects
 * registered here are set as variables on that shell. The invalidate methods drop entries from the
 * shell's compile cache, either one implementation id or all of them.
 */
package io.oblevik.runtime.invoker;

import groovy.lang.Binding;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.groovy.shell.CachedGroovyShell;
import io.oblevik.runtime.function.groovy.shell.CompiledGroovyFunction;
import io.oblevik.runtime.function.groovy.shell.GroovyCache;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.model.GroovyFunction;
import io.oblevik.runtime.profiler.engine.EngineProfiler;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroovyFunctionInvoker implements FunctionInvoker {
    private static final EngineProfiler profiler = EngineProfiler.FUNCTION;

    /**
     * Created in the constructor and never replaced; it holds the variables and the compile cache
     * used by the invalidate, snapshot and lookup methods.
     */
    private final CachedGroovyShell shell;

    public GroovyFunctionInvoker(FunctionLoggerCreator functionLoggerCreator, boolean groovySecured, boolean indy) {
        this.shell = new CachedGroovyShell(functionLoggerCreator, groovySecured, indy);
    }

    public GroovyFunctionInvoker() {
        // Defaults are a new FunctionLoggerCreator, groovySecured false and indy false.
        this(new FunctionLoggerCreator(), false, false);
    }

    @Override
    public Object invoke(Function function, Object... args) {
        // A null cache makes call use the shell's own evaluate path.
        return invoke(function, null, args);
    }

    public Object invoke(Function function, GroovyCache cache, Object... args) {
        long t = System.currentTimeMillis();
        try {
            GroovyFunction f = cast(function);
            return call(f, cache, args);
        } finally {
            // Runs in finally so that failed casts and failing evaluations are also timed.
            profiler.addGetMeasure(function.getName(), t, System.currentTimeMillis());
        }
    }

    private GroovyFunction cast(Function f) {
        if (f instanceof GroovyFunction) return (GroovyFunction) f;
        log.error("Unexpected function: {}", f);
        throw new OblevikRuntimeException("Illegal function passed to GroovyFunctionInvoker: " + f);
    }

    public void addGlobalObject(String code, Object obj) {
        log.debug("registering groovy global object: {} -> {}", code, obj);
        shell.setVariable(code, obj);
    }

    public void addGlobalObject(FunctionCode functionCode, Object obj) {
        log.debug("registering groovy global object: {} -> {}", functionCode, obj);
        // Same as the String overload, with the variable named by functionCode.code().
        shell.setVariable(functionCode.code(), obj);
    }

    public void invalidate(int implId) {
        log.debug("invalidating cc for impl.id: {}", implId);
        // remove returns null when the id is absent, which leads only to a debug log.
        Object f = shell.getCompileCache().getCache().remove(implId);
        if (f != null) {
            log.debug("found and invalidated: {}", f);
        } else {
            log.debug("impl not found in cc");
        }
    }

    public void invalidate() {
        log.debug("invalidating all compiled functions");
        shell.getCompileCache().clear();
    }

    public Map<Integer, CompiledGroovyFunction> getCompileCacheSnapshot() {
        // Returns a copy so later cache changes do not show in the caller's map; the compiled
        // function objects themselves are shared.
        return new HashMap<>(shell.getCompileCache().getCache());
    }

    public Object getBoundVariable(String name) {
        return shell.getContext().getVariable(name);
    }

    /**
     * Any RuntimeException from binding or evaluation is wrapped in OblevikRuntimeException.
     */
    private Object call(GroovyFunction function, GroovyCache customCache, Object... passedArguments) {
        try {
            String[] declaresArgsNames = function.getArgsArray();
            // A new Binding per call keeps one call's arguments out of another's.
            Binding arguments = new Binding();
            int argumentsCount = declaresArgsNames.length;
            for (int i = 0; i < argumentsCount; i++) {
                // Binds by position: declared (a, b) with passed (1) gives a=1 and b=null, while
                // passed (1, 2, 3) drops the 3.
                Object argValue = i < passedArguments.length ? passedArguments[i] : null;
                arguments.setVariable(declaresArgsNames[i], argValue);
            }
            if (customCache != null) return shell.evaluate(function, arguments, customCache);
            return shell.evaluate(function, arguments);
        } catch (RuntimeException e) {
            throw new OblevikRuntimeException("Groovy function invocation error", e);
        }
    }
}
