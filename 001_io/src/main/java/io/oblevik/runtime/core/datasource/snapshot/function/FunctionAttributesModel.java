/*
 * Immutable holder for the TOML attribute block of a script file: typed arguments, categories, log
 * level and description, filled by the file extractors.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class FunctionAttributesModel {
  private final List<FunctionArgumentModel> arguments;
  private final List<String> categories;
  private final FunctionLogLevel logLevel;
  private final String description;
}
