/*
 * Checks a Groovy function body before CachedGroovyShell compiles it, when the shell runs secured.
 * verify first parses the raw body with a loader built on the secure compiler configuration, so
 * any CompilationFailedException under that configuration propagates. It then scans the source
 * text with a regular expression for an execute call. A match is recorded in a fresh
 * ErrorCollector and thrown as MultipleCompilationErrorsException; without a match, verify returns
 * normally.
 */
package pl.dormezo.hyperon.runtime.function.groovy.shell;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.security.CodeSource;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.Message;

import pl.dormezo.hyperon.runtime.invoker.MppGroovyShellConfiguration;
import pl.dormezo.hyperon.runtime.model.GroovyFunction;

class CompilationResultVerifier {

    /**
     * Matches any text followed by a dot, execute and an opening parenthesis, with optional
     * whitespace around each, e.g. both x.execute( and x . execute (.
     */
    public static final String GROOVY_PROCESS_EXECUTE_REGEX = "(\\s+)?(\")?(.*)(\")?(\\s+)?\\.(\\s+)?(execute)(\\s+)?\\((\\s+)?"; // '*.execute(' with optional whitespace

    private static final Pattern COMPILED_GROOVY_EXECUTE_REGEX = Pattern.compile(GROOVY_PROCESS_EXECUTE_REGEX);

    private static final String DEFAULT_CODE_BASE = "/groovy/shell";

    /**
     * Shared by the loader, each ErrorCollector and each CompilationUnit built here.
     */
    private static final CompilerConfiguration CONFIGURATION = MppGroovyShellConfiguration.secureConfiguration();

    private final GroovyClassLoader loader;

    CompilationResultVerifier() {
        ClassLoader parentLoader = CachedGroovyShell.class.getClassLoader();
        this.loader = new GroovyClassLoader(parentLoader, CONFIGURATION);
    }

    void verify(GroovyFunction function) {
        // A new collector per call, so errors from one function never carry into the next.
        ErrorCollector collector = new ErrorCollector(CONFIGURATION);
        CompiledGroovyFunction groovyFunction = compile(function);
        verifyBody(collector, groovyFunction);
    }

    private CompiledGroovyFunction compile(GroovyFunction function) {
        String body = function.getBody();
        String fileName = function.getVirtualName();
        GroovyCodeSource gcs = new GroovyCodeSource(body, fileName, DEFAULT_CODE_BASE);

        // Throws on compile errors under the secure configuration, before the text scan runs.
        Class<?> compiled = loader.parseClass(gcs, false);
        return new CompiledGroovyFunction(function.getImplId(), fileName, gcs, compiled, null);
    }

    private void verifyBody(ErrorCollector collector, CompiledGroovyFunction compiledFunction) {
        GroovyCodeSource source = compiledFunction.getSource();
        String scriptText = source.getScriptText();
        CodeSource codeSource = source.getCodeSource();
        // Built only to give the error message a source context.
        CompilationUnit compilationUnit = new CompilationUnit(CONFIGURATION, codeSource, loader);

        findProcessExecuteExpression(collector, scriptText, compilationUnit);

        if (collector.hasErrors()) {
            throw new MultipleCompilationErrorsException(collector);
        }
    }

    private void findProcessExecuteExpression(ErrorCollector collector, String scriptText,
                                              CompilationUnit compilationUnit) {
        Matcher matcher = COMPILED_GROOVY_EXECUTE_REGEX.matcher(scriptText);
        // find, not matches: one occurrence anywhere in the text, including comments or string
        // literals, is enough to reject the body.
        if (matcher.find()) {
            addError(collector, compilationUnit, "java.lang.Process");
        }
    }

    private void addError(ErrorCollector collector, CompilationUnit compilationUnit, String className) {
        // Produces, for example, "Property access not allowed on [java.lang.Process]".
        String message = String.format("Property access not allowed on [%s]", className);
        collector.addError(Message.create(message, compilationUnit));
    }

}
