/*
 * Reduces the rows found by a profile lookup to one value: an empty list yields null, a single row
 * is returned as it is, and more rows throw AmbiguousProfileException.
 */
package io.oblevik.runtime.cache;

import io.oblevik.runtime.exception.AmbiguousProfileException;

import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class ProfileProviderHelper {

    static String getProfile(List<String> profiles, String regionCode, String version) {
        if (profiles.isEmpty()) {
            return null;
        }
        if (profiles.size() == 1) {
            return profiles.get(0);
        }
        // The exception carries the version only when one was asked for.
        if (Objects.isNull(version)) {
            throw new AmbiguousProfileException(profiles, regionCode, "unable to select specific profile for given regionCode");
        }
        throw new AmbiguousProfileException(profiles, regionCode, version, "unable to select specific profile for given regionCode and version");
    }
}
