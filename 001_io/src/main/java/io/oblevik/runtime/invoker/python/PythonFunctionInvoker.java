/*
 * Runs Python functions on an interpreter owned by the calling thread. invoke goes through call,
 * which gets or creates the thread's context (a new interpreter with the registered globals and
 * log bound), takes the prepared function for the implId from a cache shared by all threads,
 * defines it in this interpreter unless the thread already defined that same instance, and calls
 * it by virtual name through the provider. invalidate drops a cache entry so later calls rebuild
 * it, and clean closes and forgets the current thread's interpreter.
 */
package io.oblevik.runtime.invoker.python;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.model.PythonFunction;
import io.oblevik.runtime.profiler.engine.EngineProfiler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jep.Interpreter;
import jep.JepException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PythonFunctionInvoker implements FunctionInvoker {


    private static final ThreadLocal<ThreadContext> threadContext = new ThreadLocal<>();    // thread local holder of python interpreter

    /**
     * Read only when a thread's interpreter is created, so objects added later reach only
     * interpreters created after that.
     */
    private final Map<FunctionCode, Object> globalObjects =  new ConcurrentHashMap<>();    // java objects mapped to python global variables

    private final Map<Integer, PreparedPythonFunction> preparedFunctionCache =  new ConcurrentHashMap<>(); // reference to cached functions

    private final PythonProvider pythonProvider;

    private final EngineProfiler profiler = EngineProfiler.FUNCTION;

    private final FunctionLoggerCreator functionLoggerCreator;

    public PythonFunctionInvoker(final PythonProvider pythonProvider, FunctionLoggerCreator functionLoggerCreator) {
        this.functionLoggerCreator = functionLoggerCreator;
        this.pythonProvider = pythonProvider;
    }

    @Override
    public Object invoke(Function function, Object... args) {
        long t = System.currentTimeMillis();
        try {
            return call((PythonFunction)function, args);
        } catch (RuntimeException e) {
            // Any runtime failure, including a cast failure when the function is not a
            // PythonFunction, leaves as an OblevikRuntimeException that keeps the cause.
            throw new OblevikRuntimeException("Python function invocation error", e);
        } finally {
            // Runs on success and failure alike, so failed calls are profiled too, keyed by
            // function name.
            profiler.addGetMeasure(function.getName(), t, System.currentTimeMillis());
        }
    }

    public void validate(String name, String body, String args){
        // A throwaway function with implId 0 and virtual name last_validation; it never enters the
        // shared cache, and name is used only in the error log.
        PythonFunction vf = new PythonFunction(0, 0, "last_validation", args, body);
        // Validates on the calling thread's interpreter, creating it, with log bound to this
        // throwaway function's logger, if the thread has none.
        ThreadContext tc = getOrCreateThreadContext(vf);
        PreparedPythonFunction preparedFunction = new PreparedPythonFunction(vf);
        try {
            tc.interpreter.eval(preparedFunction.getFunctionDefinition());
        } catch (JepException e) {
            log.error("Validation failed for function: " + name, e);
            throw e;
        }
    }

    public void clean(){
        ThreadContext tc = threadContext.get();
        if(tc == null){
            log.info("No current thread context");
            return;
        }
        if(tc.interpreter != null){
            pythonProvider.closeInterpreter(tc.interpreter);
        }
        // Dropping the context also drops its compiled map, so the next call on this thread
        // creates a fresh interpreter and defines each function again.
        threadContext.remove();

    }

    private PreparedPythonFunction getPreparedFunction( PythonFunction function, Interpreter interpreter) { // the cache is shared by all interpreters, so it holds no interpreter specific artifacts
        log.trace("enter getPreparedFunction, {}/{}", function.getName(), interpreter);
        // The interpreter argument only feeds the trace line; an entry is built at most once per
        // implId until invalidate removes it.
        return preparedFunctionCache.computeIfAbsent(function.getImplId() , id-> new PreparedPythonFunction(function));
    }

    /**
     * Globals are bound once, when the first function on this thread triggers creation; call binds
     * "log" again to the logger of each function it runs.
     */
    private ThreadContext getOrCreateThreadContext( PythonFunction function){
        ThreadContext tc = threadContext.get();
        if(tc == null) {
            Interpreter interpreter = createInterpreter(function);
            tc = new ThreadContext(interpreter);
            threadContext.set(tc);

        }
        return tc;
    }

    private Object call(PythonFunction function, Object... args) {
        ThreadContext threadContext = getOrCreateThreadContext(function);
        Interpreter interpreter = threadContext.interpreter;
        PreparedPythonFunction ppf = getPreparedFunction(function, interpreter);
        Map<Integer, PreparedPythonFunction> compiled = threadContext.compiledFunctions;
        // After invalidate() a new prepared function replaces the cached one, so existing
        // interpreters define it again on their next call.
        if(compiled.get(ppf.implId) != ppf) { // if function is not compiled in current interpreter yet, transfer it there
            log.info("defining a function in the current interpreter: {}", ppf);
            interpreter.eval(ppf.functionDefinition);
            interpreter.eval(null); // completes the pending multi-line function definition
            // Recorded only after both evals succeed, so a definition that throws is tried again
            // on the next call.
            compiled.put(ppf.implId, ppf);
        }
        log.trace("invoking python function: {}", ppf.virtualName);
        interpreter.set("log", functionLoggerCreator.createLogger(function));
        try {
            return pythonProvider.invoke(interpreter, ppf.virtualName, args);
        } finally {
            // Counted in finally, so calls that throw are counted too.
            threadContext.invokeCount++;
        }
    }

    private Interpreter createInterpreter(PythonFunction function) {
        try {
            Interpreter interpreter = pythonProvider.createInterpreter();
            prepareGlobalVariables(interpreter, function);
            return interpreter;
        } catch (RuntimeException e) {
            // Covers failures both in the provider and in binding globals; no context is stored
            // for the thread, so its next call tries to create one again.
            throw new OblevikRuntimeException("Failed to create Python interpreter", e);
        }
    }

    public void invalidate(int implId) {
        // Interpreters that already defined this function keep the old definition until their
        // thread's next call for this implId defines the rebuilt one.
        preparedFunctionCache.remove(implId);
    }

    private void prepareGlobalVariables(Interpreter interpreter, PythonFunction function) {
        // Each FunctionCode's code string becomes the Python global name for its object.
        globalObjects.forEach((code , obj) -> interpreter.set(code.code(), obj));
        interpreter.set("log", functionLoggerCreator.createLogger(function));
    }

    public void addGlobalObject(FunctionCode code, Object obj){
        log.debug("registering python global object: {} -> {}", code, obj);
        globalObjects.put(code, obj);
    }

    public ThreadContext getThreadContext() {
        return threadContext.get();
    }

    public PythonInterpreterType getInterpreterType() {
        return pythonProvider.getPythonInterpreterType();
    }

    public Map<FunctionCode, Object> getGlobalObjects() {
        // Returns a copy, so callers get a snapshot and changes to it do not reach the invoker.
        return new HashMap<>(globalObjects);
    }

    public Map<Integer, PreparedPythonFunction> getPreparedFunctionCache() {
        return new HashMap<>(preparedFunctionCache);
    }

}
