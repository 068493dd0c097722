/*
 * Runtime type annotation whose value must be given; values and instances default to empty arrays.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamAssembler {

    String value();

    String[] values() default {};

    ObjectInstance[] instances() default {};
}
