/*
 * Declares three constants: LITERAL, VARIABLE and INPUT.
 */
package io.oblevik.runtime.flow.dto;

public enum SourceType {
    LITERAL,
    VARIABLE,
    INPUT
}
