/*
 * Runtime-visible marker for fields and methods, carrying one required string value.
 */
package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FetchSuggestion {

    String value();
}
