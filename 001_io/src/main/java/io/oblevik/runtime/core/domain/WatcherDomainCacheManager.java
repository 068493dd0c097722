/*
 * Adds per-profile refresh, last-update lookup, change detection, controller updates and a watch
 * step to DomainCacheManager.
 */
package io.oblevik.runtime.core.domain;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface WatcherDomainCacheManager extends DomainCacheManager {

    void refreshProfile(String profile);

    Map<String, Date> getLastUpdatesByProfile();

    Set<String> getPossibleModification(Map<String, Date> lastUpdatesByProfile);

    void updateProfileController(String profile, Map<String, Date> lastUpdatesByProfile);

    void doWatch();

}
