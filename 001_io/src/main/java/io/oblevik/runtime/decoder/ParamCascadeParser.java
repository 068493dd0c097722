/*
 * Splits "code[output]" into a parameter code and an output selector; for example "rates[ 2 ]"
 * gives "rates" and index 2. Text without '[' is taken wholly as the code, and anything after ']'
 * is ignored.
 */
package io.oblevik.runtime.decoder;

public class ParamCascadeParser {

    public ParamCascadeRequest parse(String cell) {
        String text = cell.trim();
        int openingBracket = text.indexOf('[');
        if (openingBracket < 0) {
            return new ParamCascadeRequest(text);
        }
        if (openingBracket == 0) {
            throw new InvalidParameterCascadeRef(text);
        }
        // The ']' must come after '['; otherwise the reference is rejected with the original
        // untrimmed cell text.
        int closingBracket = text.indexOf(']', openingBracket);
        if (closingBracket > openingBracket) {
            String paramCode = text.substring(0, openingBracket).trim();
            String output = text.substring(openingBracket + 1, closingBracket).trim();
            return new ParamCascadeRequest(paramCode, output);
        }
        throw new InvalidParameterCascadeRef(cell);
    }
}
