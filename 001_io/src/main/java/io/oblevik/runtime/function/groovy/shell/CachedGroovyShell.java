/*
 * Compiles Groovy function bodies into script classes once and reuses them. Each evaluation runs a
 * new script over a binding built from the caller's arguments plus shared shell variables. A
 * compiled entry is looked up by implementation id, in the shell's global cache or in a cache the
 * caller supplies. On a miss, the body is optionally verified, then preprocessed, compiled by one
 * shared class loader and paired with a per-function logger. That logger replaces the log variable
 * during a call, and a caller-bound listener is attached to it for that call only. Scripts can
 * also be compiled solely to collect compile errors.
 */
package io.oblevik.runtime.function.groovy.shell;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.function.log.ListenableLogger;
import io.oblevik.runtime.function.log.LogListener;
import io.oblevik.runtime.function.log.RuntimeLogger;
import io.oblevik.runtime.invoker.GroovyPreprocessor;
import io.oblevik.runtime.model.GroovyFunction;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.runtime.InvokerHelper;

@Slf4j
public class CachedGroovyShell extends GroovyObjectSupport {

    /**
     * Code base given to every code source compiled by this shell.
     */
    private static final String DEFAULT_CODE_BASE = "/groovy/shell";
    @Getter
    private final Binding context;
    private final GroovyClassLoader loader;
    private final GroovyPreprocessor preprocessor;
    private final FunctionLoggerCreator functionLoggerCreator;
    private final CompilationResultVerifier resultVerifier;
    /**
     * When true, a body is verified only before its first compilation; entries already cached are
     * not verified again.
     */
    private final boolean groovySecured;
    @Getter
    private final GlobalCache compileCache = new GlobalCache();


    public CachedGroovyShell(FunctionLoggerCreator functionLoggerCreator,
                             boolean groovySecured, boolean indy) {
        this.functionLoggerCreator = functionLoggerCreator;
        this.groovySecured = groovySecured;
        this.preprocessor = new GroovyPreprocessor();
        this.resultVerifier = new CompilationResultVerifier();
        this.context = new Binding();
        this.loader = createGroovyClassLoader(indy);
    }

    public CachedGroovyShell(FunctionLoggerCreator functionLoggerCreator,
                             boolean groovySecured) {
        this(functionLoggerCreator, groovySecured, false);
    }

    public CachedGroovyShell(FunctionLoggerCreator functionLoggerCreator) {
        this(functionLoggerCreator, false);
    }

    public Object evaluate(GroovyFunction function, Binding args) {
        return evaluate(function, args, null);
    }

    /**
     * A non-null customCache replaces the global cache for both lookup and storage.
     */
    public Object evaluate(GroovyFunction function, Binding args, @Nullable GroovyCache customCache) {
        log.trace("Evaluating groovy script: {} with args: {}", function.getImplId(), args.getVariables());
        CompiledGroovyFunction compiledFunction = getCompiled(function, customCache);
        // Captured before merging, because mergeWithContext overwrites the log variable with the
        // function's logger.
        Object bindedVariable = args.hasVariable(FunctionCode.LOG.code()) ? args.getVariable(FunctionCode.LOG.code()) : null;
        // Mutates the caller's binding: it gains any missing shell variables and its log variable
        // is replaced.
        mergeWithContext(args, compiledFunction.getLogger());
        try {
            // A new script instance per call, so script fields do not carry over between
            // evaluations, while the class and logger are shared.
            Script script = InvokerHelper.createScript(compiledFunction.getCompiled(), args);
            return script.run();
        } finally {
            // Sits in finally, so the removal also happens when the script throws.
            if (compiledFunction.getLogger() instanceof ListenableLogger logger && bindedVariable instanceof LogListener) {
                logger.getListeners().remove(bindedVariable);
            }
        }
    }

    /**
     * Null or empty text returns no messages without compiling anything.
     */
    public List<? extends Message> validate(String scriptText) {
        log.debug("Validating groovy script");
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
            // Uses the execution loader, but the resulting class is neither cached nor kept.
            loader.parseClass(gcs, false);
        } catch (CompilationFailedException error) {
            log.warn("Groovy script validation error", error);
            // A multiple-errors exception yields its collected messages. Any other compile failure
            // is wrapped as a single message against the validated text.
            if (error instanceof MultipleCompilationErrorsException) {
                return ((MultipleCompilationErrorsException) error).getErrorCollector().getErrors();
            } else {
                return Collections.singletonList(new ExceptionMessage(error, true, SourceUnit.create(scriptName, scriptText)));
            }
        }
        return Collections.emptyList();
    }

    private void mergeWithContext(Binding binding, RuntimeLogger functionLogger) {
        for (Object varName : this.context.getVariables().keySet()) {
            // Variables passed by the caller win over shell variables of the same name.
            if (!binding.getVariables().containsKey(varName)) {
                binding.setVariable((String) varName, this.context.getVariable((String) varName));
            }
        }
        appendBindedListener(binding, functionLogger);
        // Set unconditionally, so scripts always see the function's logger under the log code,
        // whatever the caller bound.
        binding.setVariable(FunctionCode.LOG.code(), functionLogger);
    }

    private static void appendBindedListener(Binding binding, RuntimeLogger functionLogger) {
        // Only a caller-bound listener paired with a listenable logger is attached. Any other
        // bound value is simply overwritten afterwards.
        if (binding.hasVariable(FunctionCode.LOG.code())) {
            Object variable = binding.getVariable(FunctionCode.LOG.code());
            if (functionLogger instanceof ListenableLogger logger && variable instanceof LogListener bindedListener) {
                // evaluate removes this listener again when the call ends, so repeated calls do not
                // accumulate listeners on the cached logger.
                logger.getListeners().add(bindedListener);
            }
        }
    }

    private CompiledGroovyFunction getCompiled(GroovyFunction function, @Nullable GroovyCache customCache) {
        var cache = getCache(customCache);
        var groovy = cache.get(function);
        if (groovy == null) {
            log.debug("Groovy script: {} not found in cache, compiling", function.getImplId());
            // A verification failure throws before compilation, so nothing is cached for that
            // function.
            if (this.groovySecured) {
                this.resultVerifier.verify(function);
            }
            groovy = compile(function);
            // Check-then-put across separate calls, so concurrent misses for one id may each
            // compile before one entry is stored.
            cache.put(function, groovy);
        }
        return groovy;
    }

    private GroovyCache getCache(GroovyCache custom) {
        return custom == null ? this.compileCache : custom;
    }

    private CompiledGroovyFunction compile(GroovyFunction function) {
        // Preprocessing applies only to execution; validate and the verifier both compile the raw
        // body.
        String scriptText = this.preprocessor.preprocess(function.getBody());
        String fileName = function.getVirtualName();
        GroovyCodeSource gcs = new GroovyCodeSource(scriptText, fileName, DEFAULT_CODE_BASE);
        Class<?> compiled = compile(gcs);
        // One logger per compiled entry, created here and shared by every later evaluation of that
        // entry.
        RuntimeLogger functionLogger = this.functionLoggerCreator.createLogger(function);
        return new CompiledGroovyFunction(function.getImplId(), fileName, gcs, compiled, functionLogger);
    }

    private Class<?> compile(GroovyCodeSource codeSource) throws CompilationFailedException {
        return this.loader.parseClass(codeSource, false);
    }

    /**
     * Shell-wide variable offered to every later evaluation unless the caller binds the same name.
     */
    public void setVariable(String name, Object value) {
        this.context.setVariable(name, value);
    }

    private GroovyClassLoader createGroovyClassLoader(boolean indy) {
        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        // Toggles Groovy's invokedynamic code generation; the constructors without the flag pass
        // false.
        compilerConfig.getOptimizationOptions().put("indy", Boolean.valueOf(indy));
        return new GroovyClassLoader(CachedGroovyShell.class.getClassLoader(), compilerConfig);
    }

}
