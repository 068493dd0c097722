/*
 * Runtime type annotation with a required value, optional values and instances arrays, and an
 * order; it carries the Sortable meta-annotation.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Sortable
public @interface ParamFunctionRepository {

    public static final int DEFAULT_ORDER = 100;

    String value();

    String[] values() default {};

    ObjectInstance[] instances() default {};

    /**
     * Falls back to DEFAULT_ORDER, 100, when not set.
     */
    int order() default DEFAULT_ORDER;
}
