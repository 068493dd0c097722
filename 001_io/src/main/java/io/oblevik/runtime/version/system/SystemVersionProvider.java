/*
 * Supplies the sorted system version ids for a profile code, given version ids to omit.
 */
package io.oblevik.runtime.version.system;

import java.util.SortedSet;

public interface SystemVersionProvider {

    SortedSet<Integer> get(String profileCode, SortedSet<Integer> versionIdsToOmit);
}
