/*
 * Index entry for one snapshot function: identity, type, file path, and the profile, region and
 * version matched to a version id.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.function.FunctionType;

import java.nio.file.Path;

import lombok.Builder;

@Builder
public record FunctionMeta(String code, FunctionType type, int id, int implId, Path path,
                           String profile, String region, String version) {
}
