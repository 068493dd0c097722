/*
 * Immutable holder pairing a compiled script class with its source, virtual file name,
 * implementation id and logger.
 */
package io.oblevik.runtime.function.groovy.shell;

import groovy.lang.GroovyCodeSource;

import io.oblevik.runtime.function.log.RuntimeLogger;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CompiledGroovyFunction {
    private final int implId;
    private final String fileName;
    private final GroovyCodeSource source;
    private final Class<?> compiled;
    /**
     * Null for entries made by the verifier, which are never run.
     */
    private final RuntimeLogger logger;

}
