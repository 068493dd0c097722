/*
 * Identifies a region by code and version number. versionId is excluded from equals and hashCode,
 * so two instances that differ only in versionId compare equal. The no-arg constructor gives an
 * empty code, which prints as "global".
 */
package io.oblevik.runtime.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Obiekt opisuje region
 */
@Data
@AllArgsConstructor
public class RegionCached {

    private final String regionCode;
    private final String versionNumber;
    @EqualsAndHashCode.Exclude
    private final Integer versionId;

    public RegionCached() {
        this.regionCode = "";
        this.versionNumber = "";
        this.versionId = null;
    }

    @Override
    public String toString() {
        return StringUtils.isBlank(regionCode)
                ? "global"
                : regionCode + "@" + versionNumber + "/rvid=" + versionId;
    }
}
