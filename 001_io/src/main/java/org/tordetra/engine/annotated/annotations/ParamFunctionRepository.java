/*
 * Runtime-visible type annotation with a required value, optional values and ObjectInstance
 * entries, and an order that defaults to 100; it is meta-annotated with Sortable.
 */
package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Sortable
public @interface ParamFunctionRepository {

    /**
     * Default used by order() when an annotation does not set one.
     */
    int DEFAULT_ORDER = 100;

    String value();

    String[] values() default {};

    ObjectInstance[] instances() default {};

    int order() default DEFAULT_ORDER;
}
