/*
 * Describes, on a type, a required value and its required string constructor arguments; the
 * sibling annotations also take it as the element type of instances().
 */
package org.tordetra.engine.annotated.annotations;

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
