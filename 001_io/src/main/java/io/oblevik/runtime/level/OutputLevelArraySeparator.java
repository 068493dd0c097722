/*
 * Names the characters that can separate elements of a level array string: comma, colon or hyphen.
 */
package io.oblevik.runtime.level;

public enum OutputLevelArraySeparator {
    COMMA(','), COLON(':'), HYPHEN('-');
    private char separator;
    OutputLevelArraySeparator(char separator) {
        this.separator = separator;
    }
    public char getSeparator() {
        return separator;
    }
}
