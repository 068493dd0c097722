/*
 * An immutable region code and version number pair that also carries a version id. equals and
 * hashCode leave out versionId, so instances differing only in id are equal. The no-argument
 * constructor gives empty strings and a null id.
 */
package pl.dormezo.hyperon.runtime.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@AllArgsConstructor
@EqualsAndHashCode(exclude = "versionId")
public class RegionCached {

    private final String regionCode;
    private final String versionNumber;
    private final Integer versionId;

    public RegionCached() {
        this("", "", null);
    }

    @Override
    public String toString() {
        return "MpRegionCached [regionCode=" + regionCode + ", versionNumber=" + versionNumber + "]";
    }

}
