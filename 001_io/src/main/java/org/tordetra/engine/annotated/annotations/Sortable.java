/*
 * Meta-annotation with no elements, allowed only on annotation types and kept at runtime;
 * ParamFunctionRepository carries it next to its order element.
 */
package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sortable {
}
