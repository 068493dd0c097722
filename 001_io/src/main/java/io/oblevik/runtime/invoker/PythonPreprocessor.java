/*
 * Turns a function name, argument list and body into Python def source. The header is def
 * name(args): with dots in the name replaced by underscores and args inserted as given. Every body
 * line gets one tab of indent and the platform line separator, and the joined text is trimmed.
 * Example: name a.b, args x and body return x give def a_b(x): followed by a tab-indented return x
 * line.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.model.PythonFunction;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class PythonPreprocessor {

    private static final String FUNCTION_PREFIX_TEMPLATE = "def %s(%s):";

    public String apply(PythonFunction pythonFunction) {
        final String beforeTrimming = getFunctionPrefix(pythonFunction.getName(),
                pythonFunction.getArgs()) + indentBody(pythonFunction.getBody());
        return beforeTrimming.trim(); //Remove trailing line separator from the last transformed line.
    }

    public String apply(final String functionName, final String args, final String body) {
        // With an empty body the result is just the header, since trimming removes its line
        // separator.
        final String beforeTrimming = getFunctionPrefix(functionName, args) + indentBody(body);
        return beforeTrimming.trim(); //Remove trailing line separator from the last transformed line.
    }

    private String getFunctionPrefix(final String name, final String args) {
        return String.format(FUNCTION_PREFIX_TEMPLATE, getNormalizedName(name), args) + System.lineSeparator();
    }

    private String indentBody(final String body) {
        final BufferedReader reader = new BufferedReader(new StringReader(body));
        // The line is passed as a format argument rather than part of the pattern, so a % in the
        // Python code is copied literally; lines are split on \n, \r or \r\n.
        return reader.lines().map(line -> String.format("\t%s" + System.lineSeparator(), line))
                .collect(Collectors.joining());
    }

    private String getNormalizedName(final String name) {
        return StringUtils.replaceChars(name, '.', '_');
    }
}
