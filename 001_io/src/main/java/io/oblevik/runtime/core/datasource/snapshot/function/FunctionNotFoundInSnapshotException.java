/*
 * Unchecked error whose message names the function code, the requested version (printed as "null"
 * when absent) and the snapshot path searched.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

public class FunctionNotFoundInSnapshotException extends RuntimeException {
  public FunctionNotFoundInSnapshotException(String code, String version, String functionsPath) {
    super(String.format("Function %s (version: %s) not found in snapshot %s", code, version, functionsPath));
  }
}
