/*
 * Function of type "prop" with id 0 that carries a property name. The short constructor builds the
 * code as "prop:" plus the property.
 */
package io.oblevik.runtime.model;

import lombok.Getter;

/**
 * To jest funkcja, która pobiera prosta property.
 */
@Getter
public class PropFunction extends Function {

    private String property;

    public PropFunction(String code, String property) {
        super(0, code, "prop", null);
        this.property = property;
    }

    public PropFunction(String property) {
        this("prop:" + property, property);
    }
}
