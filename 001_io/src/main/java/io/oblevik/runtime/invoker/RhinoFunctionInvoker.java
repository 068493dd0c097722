/*
 * Compiles the body text of each function into a Rhino JavaScript function and calls it,
 * converting Java arguments to JavaScript and the result back to Java. One global scope is built
 * once with the standard objects and holds every registered global object. Each compiled function
 * gets its own scope whose prototype is that global scope, so objects registered later stay
 * visible to it. Compiled functions are cached by implementation id and rebuilt when the body
 * changes, and every call is timed into the profiler.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.invoker.context.RhinoContextFactory;
import io.oblevik.runtime.model.RhinoFunction;
import io.oblevik.runtime.profiler.engine.EngineProfiler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs Rhino (JavaScript) functions. The body of a function becomes the body of a JavaScript function that takes
 * the declared arguments; it is compiled once per implementation and body. Global objects are shared by every
 * function; each function also sees its own {@code log}.
 */
@Slf4j
public class RhinoFunctionInvoker implements FunctionInvoker {

    private static final EngineProfiler profiler = EngineProfiler.FUNCTION;

    private final RhinoContextFactory contextFactory = new RhinoContextFactory();
    private final FunctionLoggerCreator functionLoggerCreator;
    /**
     * Keeps registration order; the same objects are also set on the global scope, which is what
     * scripts resolve names against.
     */
    private final Map<String, Object> globalObjects = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Each entry also holds the body it was compiled from, so an edited body can be detected.
     */
    private final Map<Integer, CompiledFunction> compiled = new ConcurrentHashMap<>();
    private final ScriptableObject globalScope;

    public RhinoFunctionInvoker(FunctionLoggerCreator functionLoggerCreator) {
        this.functionLoggerCreator = functionLoggerCreator;
        // The context is entered only to build the scope; the scope outlives it and is reused by
        // every later context.
        try (Context cx = contextFactory.enterContext()) {
            globalScope = cx.initStandardObjects();
        }
    }

    @Override
    public Object invoke(Function function, Object... args) {
        // The start time is taken before the cast, so the finally block also records a non-Rhino
        // function and calls that throw.
        long t = System.currentTimeMillis();
        try {
            return call(cast(function), args);
        } finally {
            profiler.addGetMeasure(function.getName(), t, System.currentTimeMillis());
        }
    }

    public void addGlobalObject(String code, Object obj) {
        log.debug("registering rhino global object: {} -> {}", code, obj);
        // Registering an existing code again replaces both the map entry and the property that
        // scripts see.
        globalObjects.put(code, obj);
        contextFactory.allow(obj);
        try (Context cx = contextFactory.enterContext()) {
            ScriptableObject.putProperty(globalScope, code, Context.javaToJS(obj, globalScope, cx));
        }
    }

    public void addGlobalObject(FunctionCode functionCode, Object obj) {
        addGlobalObject(functionCode.code(), obj);
    }

    public Map<String, Object> getGlobalObjects() {
        return Collections.unmodifiableMap(globalObjects);
    }

    private RhinoFunction cast(Function f) {
        if (f instanceof RhinoFunction) return (RhinoFunction) f;
        log.error("Unexpected function: {}", f);
        throw new OblevikRuntimeException("Illegal function passed to RhinoFunctionInvoker: " + f);
    }

    private Object call(RhinoFunction function, Object... args) {
        try (Context cx = contextFactory.enterContext()) {
            CompiledFunction cf = getCompiled(cx, function);
            Object[] jsArgs = new Object[args != null ? args.length : 0];
            for (int i = 0; i < jsArgs.length; i++) {
                // Each argument goes through the context factory's allow before conversion, as
                // global objects do when they are registered.
                contextFactory.allow(args[i]);
                jsArgs[i] = Context.javaToJS(args[i], cf.scope, cx);
            }
            // The function scope serves as both the scope and the this object of the call.
            return toJava(cf.function.call(cx, cf.scope, cf.scope, jsArgs));
        } catch (RhinoException e) {
            throw new OblevikRuntimeException("Rhino function invocation error", e);
        }
    }

    private CompiledFunction getCompiled(Context cx, RhinoFunction function) {
        CompiledFunction cf = compiled.get(function.getImplId());
        // Objects.equals treats two null bodies as equal, so the cached entry is reused;
        // concurrent first calls may each compile, and the last put wins.
        if (cf == null || !Objects.equals(cf.body, function.getBody())) {
            log.debug("Rhino function: {} not compiled yet, compiling", function.getName());
            cf = compile(cx, function);
            compiled.put(function.getImplId(), cf);
        }
        return cf;
    }

    /**
     * The function scope holds the function logger; global objects come from its prototype, the global scope.
     */
    private CompiledFunction compile(Context cx, RhinoFunction function) {
        // With a null parent this is a top-level scope; names not found on it, such as global
        // objects, resolve through the prototype chain.
        Scriptable scope = cx.newObject(globalScope);
        scope.setPrototype(globalScope);
        scope.setParentScope(null);
        // The logger sits on the function's own scope, so it shadows a global object registered
        // under the same code.
        ScriptableObject.putProperty(scope, FunctionCode.LOG.code(), Context.javaToJS(functionLoggerCreator.createLogger(function), scope, cx));

        // For the name demo.round2 with args "a, b", the source is function f_demo_round2(a, b)
        // with the preprocessed body on its own lines; null args give an empty parameter list.
        String source = "function " + jsName(function) + "(" + StringUtils.defaultString(function.getArgs()) + ") {"
                + System.lineSeparator() + new RhinoPreprocessor(function.getBody()).preprocess().get() + System.lineSeparator() + "}";
        org.mozilla.javascript.Function compiledFunction = cx.compileFunction(scope, source, function.getName(), 1, null);
        return new CompiledFunction(function.getBody(), scope, compiledFunction);
    }

    /**
     * A JavaScript identifier made of the function name, e.g. {@code f_demo_round2} for {@code demo.round2}.
     */
    private static String jsName(RhinoFunction function) {
        StringBuilder sb = new StringBuilder("f_");
        String name = StringUtils.defaultString(function.getName());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Any character that is not a letter or digit becomes '_', and the f_ prefix keeps a
            // name that starts with a digit valid; a null name gives just f_.
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.toString();
    }

    private static Object toJava(Object result) {
        // Undefined becomes null, a wrapped Java object is unwrapped, and a string held as another
        // CharSequence becomes a String; anything else is returned as it is.
        if (result instanceof Undefined) {
            return null;
        }
        if (result instanceof Wrapper) {
            return ((Wrapper) result).unwrap();
        }
        if (result instanceof CharSequence) {
            return result.toString();
        }
        return result;
    }

    private static final class CompiledFunction {
        private final String body;
        private final Scriptable scope;
        private final org.mozilla.javascript.Function function;

        private CompiledFunction(String body, Scriptable scope, org.mozilla.javascript.Function function) {
            this.body = body;
            this.scope = scope;
            this.function = function;
        }
    }
}
