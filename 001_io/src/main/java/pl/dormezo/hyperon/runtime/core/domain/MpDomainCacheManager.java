/*
 * Caches domain trees per profile in two places: an inherited head map keyed by profile, for trees
 * built when no effective versions apply, and a map keyed by profile plus effective version ids,
 * for trees built under region versions. Session trees, keyed by user, profile and configuration,
 * sit in an inherited map beside them. Lookups resolve the effective version set, build a tree on
 * a miss, then prefer the versioned tree over the head one. doWatch asks the refresh controller
 * what may have changed, then drops and rebuilds each such profile and records its new timestamp.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.time.LocalDateTime;
import java.time.temporal.TemporalUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.TreeDomain;

public class MpDomainCacheManager extends AbstractDomainCacheManager implements WatcherDomainCacheManager {
    private static final Logger log = LoggerFactory.getLogger(MpDomainCacheManager.class);

    private final EffectiveVersionResolver effectiveVersionResolver;

    /**
     * Holds only trees whose build found a non-empty version set, so two version selections of one
     * profile are cached as separate entries; each wrapper carries a last fetch time used for idle
     * eviction.
     */
    private Map<CacheKey, TreeDomainWrapper> headRegionVersionElementsByProfiles = new ConcurrentHashMap<>();


    public MpDomainCacheManager(MpDomainCacheProvider cacheProvider, EffectiveVersionResolver effectiveVersionResolver, MpDomainRefreshController refreshController) {
        super(cacheProvider, refreshController);
        this.effectiveVersionResolver = effectiveVersionResolver;
    }

    @Override
    public Set<String> getProfiles() {
        // The TreeSet gives a sorted, deduplicated union of head profiles and profiles present
        // only in the versioned cache.
        Set<String> profiles = new TreeSet<>(super.getProfilesFromHead());
        profiles.addAll(getProfilesFromRegionVersionCache());
        log.trace("getProfiles() found: {}", profiles);
        return profiles;
    }

    private Set<String> getProfilesFromRegionVersionCache() {
        return headRegionVersionElementsByProfiles.keySet().stream()
                                                  .map(CacheKey::getProfile)
                                                  .collect(Collectors.toSet());
    }

    @Override
    public Set<String> getAllProfiles() {
        // The set returned by the superclass is extended in place with profiles from the versioned
        // cache.
        Set<String> allProfiles = super.getHeadAndSessionProfiles();
        allProfiles.addAll(getProfilesFromRegionVersionCache());
        log.trace("getAllProfiles() found: {}", allProfiles);
        return allProfiles;
    }

    @Override
    public HyperonDomainObject getByPath(String profileCode, String path, EffectiveVersionConfiguration configuration) {
        log.trace("enter getByPath({}, {}, {})", profileCode, path, configuration);
        // The key is built from the same resolver result that refreshHeads uses, so a tree stored
        // there is found here.
        Set<Integer> currentVersionsWithinProfile = effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration);
        CacheKey cacheKey = new CacheKey(profileCode, currentVersionsWithinProfile);
        // A build happens only when neither a head tree nor a tree for this exact version set is
        // cached; profile timestamps are updated before the tree is built.
        if (headElementsByProfiles.get(profileCode) == null && headRegionVersionElementsByProfiles.get(cacheKey) == null) {
            refreshController.updateTimestampsForProfile(profileCode);
            refreshHeads(profileCode, configuration);
        }
        // A versioned tree wins over the head tree, and each hit renews its fetch time, which
        // postpones eviction by invalidateTreeVersionCachesAfter.
        TreeDomainWrapper treeDomainWrapper = headRegionVersionElementsByProfiles.get(cacheKey);
        if (treeDomainWrapper != null) {
            log.debug("returning domain from region version cache, key:{}", cacheKey);
            treeDomainWrapper.updateLastFetchTime();
            return treeDomainWrapper.getTreeDomain().getObjectsByPath(path);
        }

        // Null when no tree is cached for the profile, for instance after refreshHeads found no
        // root.
        if (headElementsByProfiles.get(profileCode) == null) {
            return null;
        }
        return headElementsByProfiles.get(profileCode).getObjectsByPath(path);
    }

    @Override
    protected void refreshHeads(String profileCode, EffectiveVersionConfiguration configuration) {
        TreeDomain treeDomain = cacheProvider.createDomainTree(profileCode, configuration);
        // Versions are resolved after the tree is built; for ids {3, 7} the key becomes (profile,
        // {3, 7}), while an empty set routes the tree to the head map.
        Set<Integer> currentVersionsWithinProfile = effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration);
        CacheKey cacheKey = new CacheKey(profileCode, currentVersionsWithinProfile);
        if (treeDomain.isAnyRoot()) {
            if (currentVersionsWithinProfile.isEmpty()) {
                log.debug("put domain tree to headElementsByProfiles cache for {}", profileCode);
                headElementsByProfiles.put(profileCode, treeDomain);
            } else {
                log.debug("put domain tree to headRegionVersionElementsByProfiles cache for: {}", cacheKey);
                headRegionVersionElementsByProfiles.put(cacheKey, new TreeDomainWrapper(treeDomain));
            }
        } else {
            log.debug("try removing tree by profileCode and versions {}", cacheKey);
            boolean wasRemoved = headRegionVersionElementsByProfiles.entrySet().removeIf(pair -> Objects.equals(cacheKey, pair.getKey()));
            if (!wasRemoved) {
                log.debug("remove domain trees by profile {}, because cache key couldn't be matched", profileCode);
                headRegionVersionElementsByProfiles.entrySet().removeIf(pair -> Objects.equals(profileCode, pair.getKey().getProfile()));
            }
            headElementsByProfiles.remove(profileCode);
        }
    }

    @Override
    public HyperonDomainObject getSessionElementByPath(String profileCode, String user, String path, EffectiveVersionConfiguration configuration) {
        log.trace("enter getSessionElementByPath(profile={},user={}, path={}, configuration:{})", profileCode, user, path, configuration);
        // The provider derives the key from user, profile and configuration; a miss triggers one
        // refresh and, if still missing, returns null.
        CacheKey cacheKey = cacheProvider.createCacheKeyByConfiguration(user, profileCode, configuration);
        if (sessionElementsByCacheKey.get(cacheKey) == null) {
            refreshSessionsOfProfileAndUser(profileCode, user, configuration);
            if (sessionElementsByCacheKey.get(cacheKey) == null) {
                return null;
            }
        }
        return sessionElementsByCacheKey.get(cacheKey).getObjectsByPath(path);
    }

    @Override
    public void refreshProfile(String profileCode) {
        long start = System.currentTimeMillis();
        log.info("enter refreshProfile({})", profileCode);
        // Entries are cleared before rebuilding so refreshHeads starts from an empty state for
        // this profile; heads are rebuilt before sessions.
        removeProfileFromCache(profileCode);
        refreshHeads(profileCode);
        refreshSessionsOfProfile(profileCode);
        log.info("refreshProfile {}  finished in {} ms", profileCode, System.currentTimeMillis() - start);
    }

    private void removeProfileFromCache(String profileCode) {
        headRegionVersionElementsByProfiles.entrySet().removeIf(entry -> profileCode.equals(entry.getKey().getProfile()));
        headElementsByProfiles.remove(profileCode);
        // Session keys carry "user@profile" as their profile part, so they are matched with
        // contains rather than equals.
        sessionElementsByCacheKey.entrySet().removeIf(entry -> entry.getKey().getProfile().contains(profileCode));
    }

    private void refreshSessionsOfProfile(String profileCode) {
        log.trace("enter refreshSessionsOfProfile({})", profileCode);
        // Without any cached sessions there is nothing to rebuild.
        if (sessionElementsByCacheKey.isEmpty()) {
            return;
        }
        List<String> profilesList = getProfilesFromSessionsMap();

        // session keys hold "user@profile"
        for (String userProfile : profilesList) {
            // The "@" prefix keeps the match on the whole profile suffix: "u1@P1" matches P1, and
            // substringBefore yields user "u1", which is refreshed with a null configuration.
            if (userProfile.endsWith("@" + profileCode)) {
                String user = StringUtils.substringBefore(userProfile, "@");
                refreshSessionsOfProfileAndUser(profileCode, user, null);
            }
        }
    }

    private List<String> getProfilesFromSessionsMap() {
        return (sessionElementsByCacheKey.keySet().stream().map(CacheKey::getProfile).collect(Collectors.toList()));
    }

    @Override
    public boolean wasSomethingChange() {
        // Checks every known profile, covering head, session and versioned caches.
        return refreshController.wasSomethingChange(getAllProfiles());
    }

    @Override
    public Map<String, Date> getLastUpdatesByProfile() {
        return refreshController.getLastUpdatesByProfile();
    }

    @Override
    public Set<String> getPossibleModification(Map<String, Date> lastUpdatesByProfile) {
        return refreshController.getPossibleModification(lastUpdatesByProfile, getAllProfiles());
    }

    @Override
    public void updateProfileController(String profile, Map<String, Date> lastUpdatesByProfile) {
        refreshController.updateTimestampByProfile(lastUpdatesByProfile, profile);
    }

    @Override
    public void doWatch() {
        // Refreshing happens only when the controller reports a change, so an unchanged poll costs
        // one check.
        if (wasSomethingChange()) {
            refreshProfiles();
        }
    }

    private void refreshProfiles() {
        log.debug("possible domain element/type/type attribute or region version modification");
        // Timestamps are fetched once, before the loop, so each rebuilt profile is recorded with
        // the same snapshot that marked it as possibly modified.
        Map<String, Date> lastUpdatesByProfile = getLastUpdatesByProfile();
        log.debug("fetched {} profiles with its last update time", lastUpdatesByProfile.size());
        for (String profile : getPossibleModification(lastUpdatesByProfile)) {
            log.debug("refreshing profile:{}", profile);
            refreshProfile(profile);
            updateProfileController(profile, lastUpdatesByProfile);
        }
    }

    @Override
    public void invalidateTreeVersionCachesAfter(int invalidateValue, TemporalUnit unit) {
        log.debug("invalidating tree version cache");
        LocalDateTime currentTime = LocalDateTime.now();
        log.trace("before invalidate headRegionVersionElementsByProfiles cache size: {}", headRegionVersionElementsByProfiles.size());
        // Only the versioned cache is evicted here; head and session trees stay until their
        // profile is refreshed.
        headRegionVersionElementsByProfiles.entrySet().removeIf((entry) -> canRemoveEntry(invalidateValue, unit, currentTime, entry));
        log.trace("after invalidate headRegionVersionElementsByProfiles cache size: {}", headRegionVersionElementsByProfiles.size());
        log.debug("invalidating tree version cache finished");
    }

    private boolean canRemoveEntry(int invalidateValue, TemporalUnit unit, LocalDateTime currentTime, Map.Entry<CacheKey, TreeDomainWrapper> entry) {
        // Example: last fetch 10:00 with invalidateValue 30 and MINUTES gives 10:30; the entry is
        // removed only when now is strictly after 10:30.
        LocalDateTime treeLifespan = entry.getValue().getLastFetchTime().plus(invalidateValue, unit);
        return treeLifespan.isBefore(currentTime);
    }

    /**
     * Lombok generates equals and hashCode over both fields, including the mutable fetch time.
     */
    @Getter
    @EqualsAndHashCode
    static class TreeDomainWrapper {
        private final TreeDomain treeDomain;
        /**
         * Set at creation and reset on every getByPath hit; it is the only input to idle eviction.
         */
        private LocalDateTime lastFetchTime;

        TreeDomainWrapper(TreeDomain treeDomain) {
            this.treeDomain = treeDomain;
            this.lastFetchTime = LocalDateTime.now();
        }

        void updateLastFetchTime() {
            this.lastFetchTime = LocalDateTime.now();
        }
    }
}
