package io.oblevik.runtime.core.datasource.snapshot.function;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One entry of the arguments list in the TOML header of a function file.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class FunctionArgumentModel {
  private String name;
  private String type;
}
