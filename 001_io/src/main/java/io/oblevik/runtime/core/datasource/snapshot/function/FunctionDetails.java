/*
 * Builder-made record joining a function's identity, body and type with its parsed attributes;
 * SnapshotFunctionDao turns it into a runtime function chosen by type.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.List;

import lombok.Builder;

@Builder
public record FunctionDetails(int id,
                              String code,
                              int implId,
                              String body,
                              FunctionType type,
                              List<FunctionArgumentModel> arguments,
                              List<String> categories,
                              FunctionLogLevel logLevel,
                              String description) {
}
