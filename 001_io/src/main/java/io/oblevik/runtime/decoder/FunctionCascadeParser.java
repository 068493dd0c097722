/*
 * Parses a function or flow reference of the form name, name(args), name[output] or
 * name(args)[output] into a FunctionCascadeRequest. The name ends at the first '(' or '['.
 * Arguments are split on ';' if any is present, otherwise on ','. Each argument is tagged as a
 * context path, a reference or a literal. For example "sum(1,2)[0]" gives name "sum", literal
 * arguments "1" and "2", and output index 0.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.exception.OblevikRuntimeException;

public class FunctionCascadeParser {

    public FunctionCascadeRequest parse(String text) {
        text = text.trim();
        // find the first '(' or '['
        int openingBrace = indexOfAny(text, '(', '[');
        // Without any bracket the whole trimmed text is the name, with no arguments and no output.
        if (openingBrace < 0) {
            return new FunctionCascadeRequest(text);
        }
        // A reference that starts with a bracket has no name and is rejected.
        if (openingBrace == 0) {
            throw new InvalidFunctionCascadeRef(text);
        }
        String name = text.substring(0, openingBrace).trim();
        FunctionCascadeRequest request = new FunctionCascadeRequest(name);
        // args
        int openingParenthesis = text.indexOf('(', openingBrace);
        // indexOf searches from openingBrace, so this holds exactly when a '(' exists; since
        // openingBrace is at least 1, a -1 result fails the test.
        if (openingParenthesis >= openingBrace) {
            request.setArgs(parseArguments(text, openingParenthesis));
        }
        // output code
        int openingBracket = text.indexOf('[', openingBrace);
        if (openingBracket >= openingBrace) {
            request.setOutput(parseOutputDescriptor(text, openingBracket));
        }
        return request;
    }

    private String parseOutputDescriptor(String text, int openingBracket) {
        // The first ']' after '[' closes the selector. If there is none, the reference is
        // rejected.
        int closingBracket = text.indexOf(']', openingBracket + 1);
        if (closingBracket > openingBracket) {
            return text.substring(openingBracket + 1, closingBracket).trim();
        }
        throw new OblevikRuntimeException("Cascade function reference - bad syntax: " + text);
    }

    private CascadeArg[] parseArguments(String text, int openingParenthesis) {
        // The argument list ends at the first ')' after '('.
        int closingParenthesis = text.indexOf(')', openingParenthesis + 1);
        if (closingParenthesis < 0) {
            throw new OblevikRuntimeException("Cascade function reference - bad syntax: " + text);
        }
        String argsText = text.substring(openingParenthesis + 1, closingParenthesis);
        // A single ';' makes ';' the separator, so "a,b;c" gives the two arguments "a,b" and "c".
        char separator = chooseSeparator(argsText);
        String[] tokens = EngineUtil.split(argsText, separator);
        // When the split yields no tokens, null is stored, the same as having no parentheses.
        if (tokens.length == 0) {
            return null;
        }
        CascadeArg[] args = new CascadeArg[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            args[i] = parseArg(tokens[i].trim());
        }
        return args;
    }

    private char chooseSeparator(String argsText) {
        // if we will find just one ';', then we assume that separator is ;
        // otherwise we assume that this is a normal comma separator
        return (argsText.indexOf(';') >= 0) ? ';' : ',';
    }

    private CascadeArg parseArg(String token) {
        // The length check keeps a bare "ctx:" or "ref:" as literal text; "ctx:x" becomes the
        // context path "x".
        if (token.length() > 4 && token.startsWith("ctx:")) {
            return new CascadeArg(CascadeArgType.CONTEXT, token.substring(4));
        } else if (token.length() > 4  && token.startsWith("ref:")) {
            return new CascadeArg(CascadeArgType.REF, token.substring(4));
        } else {
            return new CascadeArg(CascadeArgType.LITERAL, token);
        }
    }

    /**
     * Returns the position of the first occurrence of either character, or -1.
     */
    private int indexOfAny(String text, char first, char second) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == first || c == second) {
                return i;
            }
        }
        return -1;
    }
}
