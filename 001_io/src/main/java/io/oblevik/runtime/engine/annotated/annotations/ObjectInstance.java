/*
 * Type annotation with a required value and a required constructorArgs array; it also appears
 * inside other annotations' instances arrays.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectInstance {

    String value();

    String[] constructorArgs();
}
