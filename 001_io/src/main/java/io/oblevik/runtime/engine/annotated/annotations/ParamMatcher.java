/*
 * Runtime type annotation in which only value is required; values and instances default to empty
 * arrays.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamMatcher {

    String value();

    String[] values() default {};

    ObjectInstance[] instances() default {};
}
