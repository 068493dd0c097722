/*
 * Marker meta-annotation that applies only to annotation types and is kept at runtime;
 * ParamFunctionRepository carries it.
 */
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sortable {
}
