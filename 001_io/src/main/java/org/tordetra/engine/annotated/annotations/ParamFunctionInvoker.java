/*
 * Runtime-visible type annotation with one required value plus optional further values and
 * ObjectInstance entries, both empty by default.
 */
package org.tordetra.engine.annotated.annotations;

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
