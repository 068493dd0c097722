/*
 * Vets a Groovy function body before the shell compiles and caches it. The body is first compiled
 * under the shared configuration from MppGroovyShellConfiguration.secureConfiguration(), and any
 * compile failure propagates. The raw text is then scanned for an execute call. A match is
 * recorded and raised as a multiple-errors exception, so the shell stops before compiling that
 * body.
 */
package io.oblevik.runtime.function.groovy.shell;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import io.oblevik.runtime.invoker.MppGroovyShellConfiguration;
import io.oblevik.runtime.model.GroovyFunction;

import java.security.CodeSource;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.Message;

class CompilationResultVerifier {

    /**
     * Scans text, not the syntax tree. It needs only a dot, optional spaces, "execute", optional
     * spaces and "(". So `"ls".execute()` matches, as does `runner.execute(x)`, or the same text
     * inside a comment or string.
     */
    public static final String GROOVY_PROCESS_EXECUTE_REGEX = "(\\s+)?(\")?(.*)(\")?(\\s+)?\\.(\\s+)?(execute)(\\s+)?\\((\\s+)?";

    private static final Pattern COMPILED_GROOVY_EXECUTE_REGEX = Pattern.compile(GROOVY_PROCESS_EXECUTE_REGEX);

    private static final String DEFAULT_CODE_BASE = "/groovy/shell";

    /**
     * Static and shared by every verifier. It also configures the error collector and the
     * compilation unit.
     */
    private static final CompilerConfiguration CONFIGURATION = MppGroovyShellConfiguration.secureConfiguration();


    /**
     * Separate from the shell's loader; classes compiled here serve only the check.
     */
    private final GroovyClassLoader loader;

    CompilationResultVerifier() {
        var parentLoader = CachedGroovyShell.class.getClassLoader();
        this.loader = new GroovyClassLoader(parentLoader, CONFIGURATION);
    }

    void verify(GroovyFunction function) {
        var collector = new ErrorCollector(CONFIGURATION);
        var groovyFunction = compile(function);
        verifyBody(collector, groovyFunction);
    }

    private CompiledGroovyFunction compile(GroovyFunction function) {
        String body = function.getBody();
        String fileName = function.getVirtualName();
        var gcs = new GroovyCodeSource(body, fileName, DEFAULT_CODE_BASE);
        // Compile errors propagate from here before the text scan runs.
        Class<?> compiled = loader.parseClass(gcs, false);
        return new CompiledGroovyFunction(function.getImplId(), fileName, gcs, compiled, null);
    }

    private void verifyBody(ErrorCollector collector, CompiledGroovyFunction compiledFunction) {
        GroovyCodeSource source = compiledFunction.getSource();
        String scriptText = source.getScriptText();
        CodeSource codeSource = source.getCodeSource();
        // Built only as the source context that the error message is attached to.
        CompilationUnit compilationUnit = new CompilationUnit(CONFIGURATION, codeSource, loader);
        findProcessExecuteExpression(collector, scriptText, compilationUnit);
        if (collector.hasErrors()) {
            throw new MultipleCompilationErrorsException(collector);
        }
    }

    private void findProcessExecuteExpression(ErrorCollector collector, String scriptText, CompilationUnit compilationUnit) {
        Matcher matcher = COMPILED_GROOVY_EXECUTE_REGEX.matcher(scriptText);
        if (matcher.find()) {
            // At most one error is added, however many matches exist; the message names
            // java.lang.Process.
            addError(collector, compilationUnit, "java.lang.Process");
        }
    }

    private void addError(ErrorCollector collector, CompilationUnit compilationUnit, String className) {
        String message = String.format("Property access not allowed on [%s]", className);
        collector.addError(Message.create(message, compilationUnit));
    }
}
