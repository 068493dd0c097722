/*
 * Compiles function bodies into Groovy script classes once per implementation id, keeps them in a
 * concurrent map, and runs a fresh Script instance on each call to evaluate. On a cache miss,
 * getCompiled optionally runs CompilationResultVerifier. Then compile preprocesses the body,
 * parses it with the shared GroovyClassLoader and creates the function's logger, so every later
 * evaluation of that id reuses both the class and the logger. Before each run, mergeWithContext
 * copies the shell-wide context variables into the caller's binding and installs the cached logger
 * under the log variable. validate parses text on a separate path and reports compiler messages
 * instead of throwing.
 */
package pl.dormezo.hyperon.runtime.function.groovy.shell;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.constants.FunctionCode;
import pl.dormezo.hyperon.runtime.function.log.FunctionLoggerCreator;
import pl.dormezo.hyperon.runtime.function.log.HyperonLogger;
import pl.dormezo.hyperon.runtime.function.log.ListenableLogger;
import pl.dormezo.hyperon.runtime.function.log.LogListener;
import pl.dormezo.hyperon.runtime.invoker.GroovyPreprocessor;
import pl.dormezo.hyperon.runtime.model.GroovyFunction;

/**
 * Compiles GROOVY scripts and caches them. Evaluates them on demand.
 */
public class CachedGroovyShell extends GroovyObjectSupport {
    private static final Logger log = LoggerFactory.getLogger(CachedGroovyShell.class);
    /**
     * Code base given to every GroovyCodeSource built here; CompilationResultVerifier uses the
     * same value.
     */
    private static final String DEFAULT_CODE_BASE = "/groovy/shell";

    /**
     * Keyed by GroovyFunction.getImplId. No method in this class removes entries, so a changed
     * body under the same id keeps running the class compiled first.
     */
    private final Map<Integer, CompiledGroovyFunction> compileCache = new ConcurrentHashMap<>();
    /**
     * Shell-wide variables filled by setVariable and copied into each evaluation's binding
     * wherever the caller gave no value under the same name.
     */
    private final Binding context;
    private final GroovyClassLoader loader;
    private final GroovyPreprocessor preprocessor;
    private final FunctionLoggerCreator functionLoggerCreator;
    private final CompilationResultVerifier resultVerifier;
    /**
     * When true, resultVerifier checks each cache miss before it is compiled; the one-argument
     * constructor sets it false.
     */
    private final boolean groovySecured;

    public CachedGroovyShell(FunctionLoggerCreator functionLoggerCreator, boolean groovySecured) {
        this.functionLoggerCreator = functionLoggerCreator;
        this.groovySecured = groovySecured;
        this.preprocessor = new GroovyPreprocessor();
        this.context = new Binding();
        this.resultVerifier = new CompilationResultVerifier();

        ClassLoader parentLoader = CachedGroovyShell.class.getClassLoader();
        // Compiles with the default Groovy configuration, unlike the verifier's secure one.
        loader = new GroovyClassLoader(parentLoader, CompilerConfiguration.DEFAULT);
    }

    public CachedGroovyShell(FunctionLoggerCreator functionLoggerCreator) {
        this(functionLoggerCreator, false);
    }

    /**
     * Prepares groovy function in context and evaluates it.
     *
     * @param function groovy function to evaluate
     * @param args     input variables
     * @return result of function execution
     */
    public Object evaluate(GroovyFunction function, Binding args) {
        log.trace("Evaluating groovy script: {} with args: {}", function.getImplId(), args.getVariables());

        // Compiles on first use. A verification or compile failure propagates from here, and
        // nothing is cached for that id.
        CompiledGroovyFunction compiledFunction = getCompiled(function);
        // Mutates the caller's binding, and must run before createScript so the script sees the
        // context variables and the function logger.
        mergeWithContext(args, compiledFunction.getLogger());

        // A new Script instance per call, bound to args, so script-level state is not shared
        // between evaluations while the compiled class is.
        Script script = InvokerHelper.createScript(compiledFunction.getCompiled(), args);
        return script.run();
    }

    /**
     * Make basic groovy validation. Return result messages
     *
     * @param scriptText scriptText to run
     * @return messages
     */
    public List<? extends Message> validate(String scriptText) {
        log.debug("Validating groovy script");

        // Null or empty text yields an empty list, the same result as text that compiles.
        if (StringUtils.isEmpty(scriptText)) {
            log.warn("omitting empty script from validation");
            return Collections.emptyList();
        }

        return validateFunction(scriptText);
    }

    private List<? extends Message> validateFunction(String scriptText) {
        String scriptName = "validatedScript.groovy";
        GroovyCodeSource gcs = new GroovyCodeSource(scriptText, scriptName, DEFAULT_CODE_BASE);
        try {
            // Parses only to collect compiler errors; the text is neither preprocessed nor passed
            // through the secure verifier.
            loader.parseClass(gcs, false);
        } catch (CompilationFailedException e) {
            log.warn("Groovy script validation error", e);

            // MultipleCompilationErrorsException already holds each error message. Any other
            // CompilationFailedException is wrapped as a single ExceptionMessage against a
            // SourceUnit built from the same name and text.
            if (e instanceof MultipleCompilationErrorsException) {
                return ((MultipleCompilationErrorsException) e).getErrorCollector().getErrors();
            } else {
                return Collections.singletonList(new ExceptionMessage(e, true, SourceUnit.create(scriptName, scriptText)));
            }
        }

        return Collections.emptyList();
    }

    private void mergeWithContext(Binding binding, HyperonLogger functionLogger) {
        // Caller-supplied variables win: a context value is copied only when the binding lacks
        // that name. For example, context {rate=1} with args {rate=2} keeps rate=2.
        for (Object key : context.getVariables().keySet()) {
            if (!binding.getVariables().containsKey(key)) {
                binding.setVariable((String) key, context.getVariable((String) key));
            }
        }
        // Must run before the next line, which overwrites the log variable; after that, a
        // LogListener the caller passed under that name could no longer be read.
        appendBindedListener(binding, functionLogger);
        binding.setVariable(FunctionCode.LOG.code(), functionLogger);
    }

    private static void appendBindedListener(Binding binding, HyperonLogger functionLogger) {
        // A caller may pass a LogListener under the log variable name. It is attached to the
        // cached logger when that logger is a ListenableLogger, and ignored otherwise.
        if (binding.hasVariable(FunctionCode.LOG.code())) {
            final Object variable = binding.getVariable(FunctionCode.LOG.code());
            if (functionLogger instanceof ListenableLogger logger && variable instanceof LogListener bindedListener) {
                // The logger is shared by all evaluations of the function, so the removal and the
                // addition happen together under its lock.
                synchronized (logger) {
                    // Drops earlier listeners of the same class, so repeated evaluations with new
                    // listener instances leave the newest one in place instead of accumulating
                    // them.
                    removeBindedListeners(bindedListener.getClass(), logger);

                    logger.getListeners().add(bindedListener);
                }
            }
        }
    }

    private static void removeBindedListeners(Class<? extends LogListener> listenerClass, ListenableLogger logger) {
        logger.getListeners().removeIf(listenerClass::isInstance);
    }

    private CompiledGroovyFunction getCompiled(GroovyFunction function) {
        int implId = function.getImplId();
        // Verification and compilation happen only on a miss, so a function that is already cached
        // is not verified again.
        CompiledGroovyFunction groovy = compileCache.get(implId);
        if (groovy == null) {
            log.debug("Groovy script: {} not found in cache, compiling", implId);
            if (groovySecured) {
                resultVerifier.verify(function);
            }
            groovy = compile(function);
            compileCache.put(implId, groovy);
        }
        return groovy;
    }

    private CompiledGroovyFunction compile(GroovyFunction function) {
        // Only this path preprocesses the body; the verifier and validate see the raw text.
        String scriptText = preprocessor.preprocess(function.getBody());

        String fileName = function.getVirtualName();

        GroovyCodeSource gcs = new GroovyCodeSource(scriptText, fileName, DEFAULT_CODE_BASE);

        Class<?> compiled = compile(gcs);
        // One logger per compiled function, created once and cached with it.
        HyperonLogger functionLogger = functionLoggerCreator.createLogger(function);
        return new CompiledGroovyFunction(function.getImplId(), fileName, gcs, compiled, functionLogger);
    }

    private Class<?> compile(GroovyCodeSource codeSource) throws CompilationFailedException {
        return loader.parseClass(codeSource, false);
    }

    /**
     * Affects later evaluations, because mergeWithContext reads context on every call.
     */
    public void setVariable(String name, Object value) {
        context.setVariable(name, value);
    }

    public Map<Integer, CompiledGroovyFunction> getCompileCache() {
        return compileCache;
    }

    public Binding getContext() {
        return context;
    }
}
