/*
 * Pairs a parameter's identifying fields with its file path and its path relative to the snapshot.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import java.nio.file.Path;

import lombok.Builder;

@Builder
public record ParameterMeta(String code, int id, Path path, Path relativeSnapshotPath,
                            String profile, String region, String version) {
}
