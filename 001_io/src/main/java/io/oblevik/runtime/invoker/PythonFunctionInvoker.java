/*
 * Runs Python function implementations through Jep sub-interpreters, one per thread, held in
 * a static pool that every invoker instance shares. invoke times each call and wraps Jep failures
 * in OblevikRuntimeException. call preprocesses an implementation's source once per implementation
 * id, evaluates it in the current thread's interpreter the first time that interpreter meets the
 * id, then invokes the function under its normalized name. invalidate drops the cached source and
 * the evaluated marks, so the next call preprocesses and evaluates again. Global objects are bound
 * only when an interpreter is created, so addGlobalObject must run before an interpreter exists
 * for it to see them.
 */
package io.oblevik.runtime.invoker;

import static io.oblevik.runtime.constants.FunctionCode.OBLEVIK;
import static io.oblevik.runtime.constants.FunctionCode.HYPERON;
import static lombok.AccessLevel.PRIVATE;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.model.PythonFunction;
import io.oblevik.runtime.profiler.engine.EngineProfiler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import jep.Interpreter;
import jep.JepConfig;
import jep.JepException;
import jep.SubInterpreter;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonFunctionInvoker implements FunctionInvoker {

    private static final Logger log = LoggerFactory.getLogger(PythonFunctionInvoker.class);
    /**
     * Read only in prepareGlobalVariables, so later changes do not reach interpreters that already
     * exist.
     */
    private static final Map<FunctionCode,Object> GLOBAL_OBJECTS = new ConcurrentHashMap<>();
    private static final PythonPreprocessor PREPROCESSOR = new PythonPreprocessor();
    /**
     * Keyed by thread name and thread id, so threads that share a name do not share one
     * interpreter.
     */
    private static final Map<String, Interpreter> INTERPRETER_POOL = new ConcurrentHashMap<>();
    /**
     * Static, so modules added through invokerWithExtraModules apply to interpreters created
     * afterwards by any invoker.
     */
    private static final JepConfig jepConfig = new JepConfig();
    /**
     * Implementation id to preprocessed source, cached per invoker until invalidate removes it.
     */
    private final Map<Integer, String> cacheForFunctions = new ConcurrentHashMap<>();
    /**
     * Records which implementation ids have already been evaluated in which interpreter.
     */
    private final Map<CompiledPython, String> innerCompiledCache = new ConcurrentHashMap<>();
    private static final EngineProfiler profiler = EngineProfiler.FUNCTION;
    private final FunctionLoggerCreator functionLoggerCreator;

    private PythonFunctionInvoker( FunctionLoggerCreator functionLoggerCreator ){
        this.functionLoggerCreator = functionLoggerCreator;
    }

    /**
     * Returns instance of PythonFunctionInvoker
     *
     * @return instance of PythonFunctionInvoker
     */
    public static PythonFunctionInvoker defaultInvoker( FunctionLoggerCreator functionLoggerCreator ){
        return new PythonFunctionInvoker(functionLoggerCreator);
    }

    /**
     * Returns instance of PythonFunctionInvoker with python modules added
     *
     * @param module names of modules to add as shared modules.
     * @return instance of PythonFunctionInvoker
     */
    public static PythonFunctionInvoker invokerWithExtraModules( List<String> module,
            FunctionLoggerCreator functionLoggerCreator ){
        module.forEach(sharedModule -> PythonFunctionInvoker.jepConfig.addSharedModules(sharedModule));
        return new PythonFunctionInvoker(functionLoggerCreator);
    }

    @Override
    public Object invoke( Function function, Object... args ){
        long t = System.currentTimeMillis();
        try{
            // A function that is not a PythonFunction fails on this cast with ClassCastException,
            // which is not wrapped.
            return call((PythonFunction) function, args);
        } catch(JepException e){
            throw new OblevikRuntimeException("Python function invocation error", e);
        } finally{
            // Runs in finally, so failed calls are profiled too.
            profiler.addGetMeasure(function.getName(), t, System.currentTimeMillis());
        }
    }

    public Object call( PythonFunction function, Object[] args )
        throws JepException{

        Interpreter interpreter = getInternalInterpreter(function);
        interpreter.set("log", functionLoggerCreator.createLogger(function));
        String preparedFunction =
            cacheForFunctions.computeIfAbsent(function.getImplId(), key -> PREPROCESSOR.apply(function));
        CompiledPython key = new CompiledPython(interpreter, function.getImplId());
        // The first use of an implementation in this interpreter evaluates its source so the
        // function is defined there before being invoked.
        if(!innerCompiledCache.containsKey(key)){
            log.trace("Missing key, then adding new one");
            interpreter.eval(preparedFunction);
            interpreter.eval(null);
            innerCompiledCache.put(key, preparedFunction);
        }


        log.trace("Invoking {}", function.getName());
        // A function named "calc.premium" is invoked as "calc_premium".
        return interpreter.invoke(getNormalizedName(function), args);
    }

    private Interpreter getInternalInterpreter( PythonFunction function ){
        String threadName = Thread.currentThread().getName() + "#" + Thread.currentThread().getId();
        // init receives the first function this thread runs, so the interpreter's "log" object is
        // created for that function; call rebinds it for each function it runs.
        INTERPRETER_POOL.computeIfAbsent(threadName, key -> init(function));
        return INTERPRETER_POOL.get(threadName);
    }

    /**
     * Interpreters stay in the pool; only the cached source and the evaluated marks for this id
     * are removed.
     */
    public void invalidate( int implId ){
        cacheForFunctions.remove(implId);
        var interpretersWithThisFunction =
            innerCompiledCache.keySet().stream()
                .filter(cc -> cc.functionImplementationId == implId)
                .collect(Collectors.toList());
        // Removing keys through the key set also removes their map entries.
        innerCompiledCache.keySet().removeIf(interpretersWithThisFunction::contains);
    }

    /**
     * Key of the cache of functions already evaluated in an interpreter.
     */
    @EqualsAndHashCode
    @RequiredArgsConstructor(access = PRIVATE)
    private static final class CompiledPython {

        /**
         * The generated equals and hashCode use both fields, so one implementation id in two
         * interpreters gives two separate keys.
         */
        private final Interpreter interpreter;
        private final int functionImplementationId;

    }

    /**
     * Initialize a Jep sub-interpreter instance.
     *
     * @param function
     *     PythonFunction to run on this interpreter.
     * @return interpreter instance.
     */
    private Interpreter init( PythonFunction function ){
        try{
            SubInterpreter interpreter = jepConfig.createSubInterpreter();
            prepareGlobalVariables(interpreter, function);
            return interpreter;
        } catch(JepException e){
            throw new OblevikRuntimeException("Problem with Python Interpreter creation", e);
        }
    }

    private void prepareGlobalVariables( Interpreter interpreter, PythonFunction function ) throws JepException{
        // A code with no registered object yields null from the map.
        interpreter.set("hyperon", GLOBAL_OBJECTS.get(HYPERON));
        interpreter.set("oblevik", GLOBAL_OBJECTS.get(OBLEVIK));
        // A logger is created for the function passed to init.
        interpreter.set("log", functionLoggerCreator.createLogger(function));
    }

    public void addGlobalObject( FunctionCode code, Object obj ){
        GLOBAL_OBJECTS.put(code, obj);
    }

    /**
     * Replaces dots in the function name with underscores to get
     * the name of the Python function.
     */
    private String getNormalizedName( PythonFunction pythonFunction ){
        return StringUtils.replaceChars(pythonFunction.getName(), '.', '_');
    }
}
