/*
 * Bundles a function's attributes, body text and type; Lombok generates its constructor,
 * accessors, equals, hashCode and toString.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.function.FunctionType;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class FunctionResult {
  private FunctionAttributesModel attributes;
  private String body;
  private FunctionType functionType;
}
