/*
 * Stores effective system version ids keyed by profile code plus the set of omitted version ids;
 * invalidate drops every entry for one profile.
 */
package io.oblevik.runtime.version.system;

import java.util.Optional;
import java.util.SortedSet;

public interface SystemVersionCache {
    void put(String profileCode, SortedSet<Integer> omittedVersionIds, SortedSet<Integer> effectiveVersionIds);
    Optional<SortedSet<Integer>> get(String profileCode, SortedSet<Integer> omittedVersionIds);
    void invalidate(String profileCode);
}
