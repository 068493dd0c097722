/*
 * Keeps per-profile domain trees in two concurrent maps: head trees keyed by profile code, and
 * per-user session trees keyed by CacheKey. A lookup by path loads a missing head lazily through
 * the subclass's refreshHeads. Session trees are rebuilt by the cache provider and merged one
 * entry at a time. Profile queries return copies, and invalidation clears both maps so the next
 * lookup reloads.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.TreeDomain;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractDomainCacheManager implements DomainCacheManager {

    protected final MpDomainRefreshController refreshController;
    protected final MpDomainCacheProvider cacheProvider;
    /**
     * Keyed by profile code. Only subclasses fill it, through refreshHeads, and
     * invalidateAllCaches empties it.
     */
    protected Map<String, TreeDomain> headElementsByProfiles = new ConcurrentHashMap<>();
    /**
     * An entry stays here only while its tree has a root; see saveReloadedTree.
     */
    protected Map<CacheKey, TreeDomain> sessionElementsByCacheKey = new ConcurrentHashMap<>();

    public AbstractDomainCacheManager(MpDomainCacheProvider cacheProvider, MpDomainRefreshController refreshController) {
        this.cacheProvider = cacheProvider;
        this.refreshController = refreshController;
    }

    /**
     * Must put an entry for the profile into headElementsByProfiles; getByPath treats an entry
     * that is still missing as no domain and returns null.
     */
    protected abstract void refreshHeads(String profileCode, EffectiveVersionConfiguration configuration);

    @Override
    public Set<String> getProfiles() {
        Set<String> head = getProfilesFromHead();
        log.trace("getProfiles() found: {}", head);
        // Copied so that a caller adding or removing elements never changes the map's live key
        // set.
        return new HashSet<>(head);
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    Set<String> getProfilesFromHead() {
        return this.headElementsByProfiles.keySet();
    }

    @Override
    /**
     * Returns set of loaded cache entries, both head and session,
     */
    public Set<String> getAllProfiles() {
        Set<String> all = getHeadAndSessionProfiles();
        log.trace("getAllProfiles() found: {}", all);
        return new HashSet<>(all);
    }

    /**
     * Finds set all loaded profiles: head and session
     *
     * @return set of all loaded profiles
     */
    Set<String> getHeadAndSessionProfiles() {
        Set<String> all = new HashSet<>();
        // Profiles are read from the trees themselves rather than from the map keys, so session
        // trees add their own profile values.
        for (TreeDomain tree : headElementsByProfiles.values()) {
            all.add(tree.getProfile());
        }
        for (TreeDomain tree : sessionElementsByCacheKey.values()) {
            all.add(tree.getProfile());
        }
        return all;
    }

    @Override
    public DomainObject getByPath(String profileCode, String path) {
        return this.getByPath(profileCode, path, null);
    }

    @Override
    public DomainObject getByPath(String profileCode, String path, EffectiveVersionConfiguration configuration) {
        log.trace("getting element by path, profileCode:{}, path:{}, effective conf:{})", profileCode, path, configuration);
        // On first access to a profile, refresh timestamps are updated before the head is loaded.
        if (this.headElementsByProfiles.get(profileCode) == null) {
            this.refreshController.updateTimestampsForProfile(profileCode);
            refreshHeads(profileCode, configuration);
        }
        // Checked again because refreshHeads may leave the profile absent; the caller then gets
        // null rather than an exception.
        TreeDomain head = this.headElementsByProfiles.get(profileCode);
        if (head == null) {
            return null;
        }
        return head.getObjectsByPath(path);
    }

    protected void refreshSessionsOfProfileAndUser(String profileCode, String user, EffectiveVersionConfiguration configuration) {
        log.trace("enter refreshSessionsOfProfileAndUser({},{},{})", profileCode, user, configuration);
        Map<CacheKey, TreeDomain> trees = cacheProvider.createTrees(profileCode, user, configuration);
        // An empty result drops every session entry of this profile for all users. A non-empty
        // result touches only the keys it returns and leaves other sessions as they were.
        if (trees.isEmpty()) {
            clearSessions(profileCode);
            return;
        }
        for (Iterator<Map.Entry<CacheKey, TreeDomain>> it = trees.entrySet().iterator(); it.hasNext(); ) {
            saveReloadedTree(it.next());
        }
    }

    private void clearSessions(String profileCode) {
        sessionElementsByCacheKey.entrySet().removeIf(session -> containsProfileCode(profileCode, session.getKey()));
    }

    public boolean containsProfileCode(String profileCode, CacheKey entryKey) {
        // Matches keys whose profile ends with "@" plus the code, so "u1@P1" matches "P1" but
        // "u1@XP1" does not.
        return entryKey.getProfile().endsWith("@" + profileCode);
    }

    private void saveReloadedTree(Map.Entry<CacheKey, TreeDomain> tree) {
        // A reloaded tree with no root removes the stale entry instead of storing an empty tree.
        if (tree.getValue().isAnyRoot()) {
            sessionElementsByCacheKey.put(tree.getKey(), tree.getValue());
        } else {
            sessionElementsByCacheKey.remove(tree.getKey());
        }
    }


    protected void refreshHeads(String profileCode) {
        refreshHeads(profileCode, null);
    }

    @Override
    public DomainObject getSessionElementByPath(String profileCode, String user, String path) {
        return getSessionElementByPath(profileCode, user, path, null);
    }

    @Override
    public void invalidateAllCaches() {
        // Clearing both maps means the next getByPath reloads the head on demand.
        this.headElementsByProfiles.clear();
        this.sessionElementsByCacheKey.clear();
    }


}
