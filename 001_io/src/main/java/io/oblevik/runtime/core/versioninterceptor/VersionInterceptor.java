/*
 * Declares a contract for decorating parameter and function identifiers and for holding an
 * effective date and per-region effective versions, optionally scoped by profile code. It pairs
 * each setter with a clear operation and reads back the date and one profile's versions.
 */
package io.oblevik.runtime.core.versioninterceptor;

import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

public interface VersionInterceptor {
    String decorateParameterUid(String uid);
    String decorateFunctionUid(String uid);
    void setEffectiveVersion(String regionCode, String version);
    void setEffectiveVersion(String profileCode, String regionCode, String version);
    void setEffectiveDate(Date effectiveDate);
    void clearEffectiveVersion(String regionCode);
    void clearEffectiveVersion(String profileCode, String regionCode);
    void clearEffectiveVersions();
    void clearEffectiveDate();
    void clearEffectiveSetup();
    Optional<Date> getEffectiveDate();
    Set<RegionVersionIdentifier> getEffectiveVersions(String profileCode);
}
