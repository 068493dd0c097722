/*
 * Marks a method parameter as a context path and declares, readable at runtime, which kinds of
 * context attribute it may point to (all three by default) and which of them are discouraged (none
 * by default). Each kind carries a human-readable description.
 */
package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface CtxPathParam {

    /**
     * - COLLECTION
     * - VALUE
     * - NODE
     */
    CtxAttrType[] allowed() default {CtxAttrType.COLLECTION, CtxAttrType.VALUE, CtxAttrType.NODE};

    CtxAttrType[] unrecommended() default {};

    /**
     * - COLLECTION - collection
     * - VALUE - simple type (string, integer etc.)
     * - NODE - user-defined type
     */
    public static enum CtxAttrType {
        COLLECTION("collection"),
        VALUE("simple type (string, integer etc.)"),
        NODE("user-defined type");

        /**
         * Set from the constant's argument and returned unchanged by getDescription.
         */
        private String description;

        private CtxAttrType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }


    }
}
