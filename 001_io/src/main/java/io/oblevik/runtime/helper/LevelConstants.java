/*
 * Enum whose single constant, ASTERISK, carries a literal string returned by getValue.
 */
package io.oblevik.runtime.helper;

public enum LevelConstants
{
    ASTERISK("*");

    private final String value;

    LevelConstants(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
