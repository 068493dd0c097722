/*
 * Caches domain trees per profile and keeps them in step with a watcher. A profile whose effective
 * version set is empty keeps its tree in the inherited headElementsByProfiles map. Otherwise the
 * tree goes into headRegionVersionElementsByProfiles, keyed by the profile and its version set.
 * getByPath resolves the versions, loads on a miss through refreshHeads and then reads the tree.
 * doWatch asks the refresh controller whether anything changed; if so, each possibly modified
 * profile is evicted, reloaded together with its users' session trees, and has its timestamp
 * recorded. Version-keyed trees carry a last fetch time, which invalidateTreeVersionCachesAfter
 * uses to evict trees that have not been read recently.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.TreeDomain;

import java.time.LocalDateTime;
import java.time.temporal.TemporalUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MpDomainCacheManager extends AbstractDomainCacheManager implements WatcherDomainCacheManager {
    private final EffectiveVersionResolver effectiveVersionResolver;

    /**
     * Holds only trees whose profile resolved to a non-empty version set. The concurrent map
     * allows removeIf sweeps while other threads read, and each wrapper's fetch time drives
     * expiry.
     */
    private Map<CacheKey, TreeDomainWrapper> headRegionVersionElementsByProfiles = new ConcurrentHashMap<>();

    public MpDomainCacheManager(MpDomainCacheProvider cacheProvider, EffectiveVersionResolver effectiveVersionResolver, MpDomainRefreshController refreshController) {
        super(cacheProvider, refreshController);
        this.effectiveVersionResolver = effectiveVersionResolver;
    }

    @Override
    public Set<String> getProfiles() {
        // Copies the inherited set into a new HashSet, so adding the version-cache profiles does
        // not change the set the superclass returned.
        final Set<String> profiles = new HashSet<>(super.getProfilesFromHead());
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
        // The set returned by getHeadAndSessionProfiles is extended in place with the
        // version-cache profiles, so session profiles take part in change detection too.
        Set<String> allProfiles = super.getHeadAndSessionProfiles();
        allProfiles.addAll(getProfilesFromRegionVersionCache());
        log.trace("getAllProfiles() found: {}", allProfiles);
        return allProfiles;
    }

    @Override
    public DomainObject getByPath(String profileCode, String path, EffectiveVersionConfiguration configuration) {

        log.trace("enter getByPath({}, {}, {})",profileCode, path,configuration);
        // Versions are resolved again on every call, so the same profile can map to different
        // cached trees as the configuration changes.
        Set<Integer> currentVersionsWithinProfile = effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration);
        CacheKey cacheKey = new CacheKey(profileCode,currentVersionsWithinProfile);

        // A miss of the tree for these versions (the head tree when there are none) triggers a
        // load; timestamps are updated first so the watcher does not treat this profile as changed
        // right after loading it.
        if(currentVersionsWithinProfile.isEmpty() ? headElementsByProfiles.get(profileCode)==null : headRegionVersionElementsByProfiles.get(cacheKey)==null) {
            refreshController.updateTimestampsForProfile(profileCode);
            refreshHeads(profileCode, configuration);
        }

        // The version cache is checked even when no versions resolved. For an empty set no entry
        // is ever stored, so the lookup falls through to the head tree. Example: versions {3,5}
        // look up the key (p,{3,5}), and a hit resets that tree's expiry clock.
        TreeDomainWrapper treeDomainWrapper = headRegionVersionElementsByProfiles.get(cacheKey);
        if(treeDomainWrapper !=null) {
            log.debug("returning domain from region version cache, key:{}", cacheKey);
            treeDomainWrapper.updateLastFetchTime();
            return treeDomainWrapper.getTreeDomain().getObjectsByPath(path);
        }
        TreeDomain head = headElementsByProfiles.get(profileCode);
        // This stays null when the load found no root, because refreshHeads then removes the head
        // entry instead of storing one.
        if(head==null) {
            return null;
        } else {
            return head.getObjectsByPath(path);
        }

    }

    @Override
    protected void refreshHeads(String profileCode, EffectiveVersionConfiguration configuration) {
        // The tree is built first and the versions resolved afterwards. The key therefore reflects
        // the versions current after the build.
        TreeDomain treeDomain = this.cacheProvider.createDomainTree(profileCode, configuration);
        Set<Integer> currentVersionsWithinProfile = effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration);
        CacheKey cacheKey = new CacheKey(profileCode,currentVersionsWithinProfile);
        // A tree with no root is never cached. Instead, any cached tree for this key or profile is
        // dropped.
        if(treeDomain.isAnyRoot()) {
            if(currentVersionsWithinProfile.isEmpty()) {
                log.debug("put domain tree to headElementsByProfiles cache for {}",profileCode);
                headElementsByProfiles.put(profileCode, treeDomain);
            } else {
                log.debug("put domain tree to headRegionVersionElementsByProfiles cache for: {}",cacheKey);
                headRegionVersionElementsByProfiles.put(cacheKey,new TreeDomainWrapper(treeDomain));
            }
        } else {
            log.debug("try removing tree by profileCode and versions {}", cacheKey);
            // Removes the entry for the exact key and reports whether one was found. When none
            // matched, every version tree of the profile is cleared as a fallback.
            boolean wasRemoved = headRegionVersionElementsByProfiles.entrySet().removeIf(pair->Objects.equals(cacheKey, pair.getKey()));
            if(!wasRemoved) {
                log.debug("remove domain trees by profile {}, because cache key couldn't be matched", profileCode);
                headRegionVersionElementsByProfiles.entrySet().removeIf(pair->Objects.equals(profileCode, pair.getKey().getProfile()));
            }
            // The head tree is always dropped in the no-root case, whatever the version set.
            headElementsByProfiles.remove(profileCode);
        }
    }

    @Override
    public DomainObject getSessionElementByPath(String profileCode, String user, String path, EffectiveVersionConfiguration configuration) {
        log.trace("enter getSessionElementByPath(profile={},user={}, path={}, configuration:{})",profileCode, user, path, configuration);
        // The provider derives the session key from the user, profile and configuration. The same
        // derivation must be used when the session map is filled, or lookups will always miss.
        CacheKey cacheKey = cacheProvider.createCacheKeyByConfiguration(user, profileCode, configuration);
        TreeDomain session = sessionElementsByCacheKey.get(cacheKey);
        if (session == null) {
            // Only one reload is attempted; if the session is still absent afterwards, null is
            // returned.
            refreshSessionsOfProfileAndUser(profileCode, user, configuration);
            session = sessionElementsByCacheKey.get(cacheKey);
            if (session == null) {
                return null;
            }
        }
        return session.getObjectsByPath(path);
    }


    @Override
    public void refreshProfile(String profileCode) {
        long start = System.currentTimeMillis();
        log.info("enter refreshProfile({})", profileCode);
        // The session profiles are captured before removeProfileFromCache runs. Removal deletes
        // the matching session keys, so listing them afterwards would find no users to reload.
        List<String> sessionProfiles = getProfilesFromSessionsMap();
        removeProfileFromCache(profileCode);
        refreshHeads(profileCode);
        refreshSessionsOfProfile(profileCode, sessionProfiles);

        log.info("refreshProfile {}  finished in {} ms", profileCode, (System.currentTimeMillis() - start));
    }

    private void removeProfileFromCache(String profileCode) {
        headRegionVersionElementsByProfiles.entrySet().removeIf(entry -> profileCode.equals(entry.getKey().getProfile()));
        headElementsByProfiles.remove(profileCode);
        // Matches by substring, so a session key with the profile string "alice@p1" is dropped
        // when "p1" is refreshed.
        sessionElementsByCacheKey.entrySet().removeIf(entry -> entry.getKey().getProfile().contains(profileCode));
    }


    /*It is all sessions related to profile*/
    private void refreshSessionsOfProfile(String profileCode, List<String> profilesList) {
        log.trace("enter refreshSessionsOfProfile({})", profileCode);
        if (profilesList.isEmpty()) {
            return;
        }
        for (String userProfile : profilesList) {
            // Example: userProfile "alice@p1" with profileCode "p1" passes, and substringBefore
            // yields the user "alice". A null configuration is then passed to the reload.
            if (userProfile.endsWith('@' + profileCode)) //session key profile has the form user+@+profile
            {
                String user = StringUtils.substringBefore(userProfile, "@");
                refreshSessionsOfProfileAndUser(profileCode, user, null);
            }
        }
    }

    private List<String> getProfilesFromSessionsMap() {
        return sessionElementsByCacheKey.keySet().stream()
                .map(CacheKey::getProfile)
                .collect(Collectors.toList());
    }

    @Override
    public boolean wasSomethingChange() {
        // Passes all cached profiles, including session and version-keyed ones, so the controller
        // can compare each of them against its stored timestamps.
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
        if (wasSomethingChange()) {
            refreshProfiles();
        }
    }

    private void refreshProfiles() {
        log.debug("possible domain element/type/type attribute or region version modification");
        // The update times are fetched once, before any refresh. Each profile is then stamped with
        // the time observed at that point, not with the time of its reload.
        Map<String, Date> lastUpdatesByProfile = getLastUpdatesByProfile();
        log.debug("fetched {} profiles with its last update time", lastUpdatesByProfile.size());
        for (String profile : getPossibleModification(lastUpdatesByProfile)) {
            log.debug("refreshing profile:{}", profile);
            // The timestamp is recorded only after the refresh has finished.
            refreshProfile(profile);
            updateProfileController(profile, lastUpdatesByProfile);
        }
    }

    @Override
    public void invalidateTreeVersionCachesAfter(int invalidateValue, TemporalUnit unit) {
        log.debug("invalidating tree version cache");
        LocalDateTime currentTime = LocalDateTime.now();

        log.trace("before invalidate headRegionVersionElementsByProfiles cache size: {}", headRegionVersionElementsByProfiles.size());
        headRegionVersionElementsByProfiles
                .entrySet()
                .removeIf(entry -> canRemoveEntry(invalidateValue,unit,currentTime,entry));
        log.trace("after invalidate headRegionVersionElementsByProfiles cache size: {}", headRegionVersionElementsByProfiles.size());

        log.debug("invalidating tree version cache finished");
    }

    @Override
    public  void invalidateProfile(String profile) {
        // Delegates to the inherited invalidateAllCaches regardless of which profile is passed.
        invalidateAllCaches();
    }

    private boolean canRemoveEntry(int invalidateValue, TemporalUnit unit, LocalDateTime currentTime, Map.Entry<CacheKey, TreeDomainWrapper> entry) {
        LocalDateTime treeLifespan = entry.getValue().getLastFetchTime().plus(invalidateValue, unit);
        return treeLifespan.isBefore(currentTime);
    }

    @Getter
    @EqualsAndHashCode
    static class TreeDomainWrapper {
        private final TreeDomain treeDomain;
        private LocalDateTime lastFetchTime;

        TreeDomainWrapper(TreeDomain treeDomain) {
            this.treeDomain = treeDomain;
            this.lastFetchTime = LocalDateTime.now();
        }

        void updateLastFetchTime()  {
            this.lastFetchTime = LocalDateTime.now();
        }
    }

}
