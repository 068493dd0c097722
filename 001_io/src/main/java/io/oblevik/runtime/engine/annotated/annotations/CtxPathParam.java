/*
 * Parameter annotation kept at runtime whose two arrays of the nested CtxAttrType enum can be read
 * by reflection; by default every type is allowed and none is unrecommended.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter as a context path and declares which context attribute types
 * are allowed or unrecommended for it.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface CtxPathParam {

    CtxAttrType[] allowed() default {CtxAttrType.COLLECTION, CtxAttrType.VALUE, CtxAttrType.NODE};

    CtxAttrType[] unrecommended() default {};

    /**
     * Each constant carries a readable description, returned by getDescription; NODE, for example,
     * gives "user-defined type".
     */
    enum CtxAttrType {
        COLLECTION("collection"), VALUE("simple type (string, integer etc.)"), NODE("user-defined type");

        private String description;

        CtxAttrType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
