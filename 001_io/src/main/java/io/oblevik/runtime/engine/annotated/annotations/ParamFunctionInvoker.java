/*
 * Runtime type annotation requiring only value; the values and instances arrays default to empty.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamFunctionInvoker {

    String value();

    String[] values() default {};

    ObjectInstance[] instances() default {};
}
