/*
 * Provides a Groovy CompilerConfiguration with a SecureASTCustomizer attached. At compile time,
 * that customizer rejects scripts that call methods on a receiver whose type is in BLACKLIST, or
 * that import any of those classes. The class has only static members and cannot be instantiated.
 */
package io.oblevik.runtime.invoker;

import groovy.lang.GroovyShell;
import groovy.lang.Script;
import groovy.util.Eval;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MppGroovyShellConfiguration {
    /**
     * Holds fully qualified names from Class::getName, such as java.lang.System; the list is
     * unmodifiable and serves both the receiver and the import checks.
     */
    public static final List<String> BLACKLIST = Stream.of(
            System.class, Runtime.class, Files.class, File.class, Path.class, Paths.class, Process.class,
            ProcessHandle.class, StringBuilder.class, StringBuffer.class, Eval.class, GroovyShell.class,
            ProcessBuilder.class, Script.class, BufferedOutputStream.class, ByteArrayOutputStream.class,
            DataOutputStream.class, FilterOutputStream.class, Appendable.class, InputStream.class, Socket.class,
            Exception.class
    ).map(Class::getName).collect(Collectors.toUnmodifiableList());

    public static CompilerConfiguration secureConfiguration() {
        // Builds a new configuration and customizer on every call, so shells built from separate
        // calls never share them.
        CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
        CompilationCustomizer customizer = createSecureCustomizer();
        compilerConfiguration.addCompilationCustomizers(customizer);
        return compilerConfiguration;
    }

    private static CompilationCustomizer createSecureCustomizer() {
        SecureASTCustomizer customizer = new SecureASTCustomizer();
        // SecureASTCustomizer accepts a receiver whitelist or a blacklist but not both, so the
        // whitelist is cleared before the blacklist is set.
        customizer.setAllowedReceivers(null);
        customizer.setReceiversBlackList(BLACKLIST);
        customizer.setImportsBlacklist(BLACKLIST);
        // Also checks class references that have no import, such as fully qualified names, against
        // the import blacklist.
        customizer.setIndirectImportCheckEnabled(true);
        return customizer;
    }
}
