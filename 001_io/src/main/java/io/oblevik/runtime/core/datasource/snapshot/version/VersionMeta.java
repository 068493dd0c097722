/*
 * Identifies one snapshot version file by profile, region, name and its assigned numeric ids.
 */
package io.oblevik.runtime.core.datasource.snapshot.version;

import lombok.Builder;

@Builder
public record VersionMeta(String profile, String region, int regionId, String version, int versionId) {
}
