/*
 * Builds TreeDomain hierarchies for a profile from DomainCacheDao data, and derives the cache keys
 * such trees are stored under. Region version ids come from EffectiveVersionResolver, which is fed
 * either the user's versions from UserRegionVersionProvider or a set the caller supplies. Those
 * ids and a session id decide what the DAO loads. createTreeFor loads types, objects, references
 * and both kinds of attributes. It checks for orphans and duplicates only when the session id is
 * positive, then picks roots, attaches attributes and links children recursively. The objectsByIds
 * map is shared and changed along the way: findInconsistency may drop duplicates and
 * getRootsAndInitOthers removes the roots, so later steps see only the remaining non-root objects.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainAttributeDto;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.DomainTokenResolver;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.ReferenceDto;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.TreeDomain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MpDomainCacheProvider {

    /**
     * Session id used when no open session applies; because it is not positive, createTreeFor
     * skips the new-parent and inconsistency steps for it.
     */
    public static final int NO_SESSION = -1;

    private final DomainCacheDao dao;
    private final EffectiveVersionResolver effectiveVersionResolver;
    private final UserRegionVersionProvider userRegionVersionProvider;
    /**
     * Not final because it can be set after construction; the three-argument constructor leaves it
     * null. Every DomainAttribute built during a tree build gets whatever value this field holds
     * at that moment.
     */
    private AttributeValueProvider valueProvider;

    public MpDomainCacheProvider(final DomainCacheDao dao,
                                 final EffectiveVersionResolver effectiveVersionResolver,
                                 final UserRegionVersionProvider userRegionVersionProvider) {
        this(dao, effectiveVersionResolver, userRegionVersionProvider, null);
    }

    public MpDomainCacheProvider(final DomainCacheDao dao,
                                 final EffectiveVersionResolver effectiveVersionResolver,
                                 final UserRegionVersionProvider userRegionVersionProvider,
                                 final AttributeValueProvider valueProvider) {
        this.dao = dao;
        this.valueProvider = valueProvider;
        this.effectiveVersionResolver = effectiveVersionResolver;
        this.userRegionVersionProvider = userRegionVersionProvider;
    }

    public void setAttributeValueProvider(final AttributeValueProvider valueProvider) {
        this.valueProvider = valueProvider;
    }

    public TreeDomain createDomainTree(final String profileCode,
                                       final EffectiveVersionConfiguration configuration) {
        return createDomainTree(profileCode, configuration, Collections.emptySet());
    }

    /**
     * Resolves effective version ids from the given user versions and always builds without a
     * session, so no session-specific parent changes or duplicate checks are applied.
     */
    public TreeDomain createDomainTree(final String profileCode,
                                       final EffectiveVersionConfiguration configuration,
                                       final Set<RegionVersion> userVersions) {
        log.trace("creating domain tree for profile:{} using version configuration:{}", profileCode, configuration);
        final Set<Integer> userRegionVersionIds = effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration, userVersions);
        return createTreeFor(profileCode, NO_SESSION, userRegionVersionIds);
    }

    /**
     * Builds directly from already-resolved version ids and a caller-chosen session id; a positive
     * sid turns on the session-only steps in createTreeFor.
     */
    public TreeDomain createTree(String profile, int sid, Set<Integer> versionIds) {
        return createTreeFor(profile, sid, versionIds);
    }

    /**
     * Returns at most one entry: the tree keyed by user@profile plus the effective version ids
     * used to build it. The key is built from the same set as the tree, so the two stay
     * consistent.
     */
    public Map<CacheKey, TreeDomain> createTrees(final String profile,
                                                 final String user,
                                                 final EffectiveVersionConfiguration configuration) {
        log.trace("entering createTrees(profile={},user={}, configuration={})", profile, user, configuration);
        final Optional<OpenSession> openSession = getOpenSessionForUser(profile, user);
        int sid = openSession.map(OpenSession::getId).orElse(NO_SESSION);
        // Returns an empty map only when there is no open session and the user is blank; a
        // non-blank user without a session still gets a tree built with NO_SESSION.
        if (!openSession.isPresent() && !StringUtils.isNotBlank(user)) {
            return Map.of();
        }
        final Set<Integer> userRegionVersions = getRegionVersionsForUser(profile, user, configuration);
        final TreeDomain tree = createTreeFor(profile, sid, userRegionVersions);
        final CacheKey cacheKey = createCacheKeyByVersions(user, profile, userRegionVersions);
        return Map.of(cacheKey, tree);
    }


    /**
     * For example, user "u1", profile "p1" and versions {3, 5} give a key with id "u1@p1" and
     * version ids {3, 5}.
     */
    public CacheKey createCacheKeyByVersions(final String userName, final String profile, final Set<Integer> userRegionVersions) {
        return new CacheKey(SessionIdBuilder.getId(userName, profile), userRegionVersions);
    }

    /**
     * Snapshot export configurations key on every region version the configuration lists for the
     * profile. Any other configuration, including null, keys on the user's effective versions.
     */
    public CacheKey createCacheKeyByConfiguration(final String userName,
                                                  final String profileCode,
                                                  final EffectiveVersionConfiguration configuration) {
        if (configuration != null && configuration.isSnapshotExportConfiguration()) {
            return createCacheKeyWithAllProfileRegionVersions(userName, profileCode, configuration);
        }
        final Set<Integer> regionVersionsForUser = getRegionVersionsForUser(profileCode, userName, configuration);
        return createCacheKeyByVersions(userName, profileCode, regionVersionsForUser);
    }

    /**
     * Goes through the cache key, so a snapshot export configuration yields all profile region
     * version ids rather than the user's.
     */
    public Set<Integer> getEffectiveVersionIds(final String userName, final String profile, final EffectiveVersionConfiguration configuration) {
        return createCacheKeyByConfiguration(userName, profile, configuration).getVersionIds();
    }

    /**
     * Resolves from the supplied versions directly instead of asking userRegionVersionProvider.
     */
    public Set<Integer> getEffectiveVersionIds(final String userName,
                                               final String profile,
                                               final EffectiveVersionConfiguration configuration,
                                               final Set<RegionVersion> userVersions) {
        return effectiveVersionResolver.getEffectiveVersionIds(profile, configuration, userVersions);
    }

    /**
     * Collecting into a set removes repeated ids, so two RegionVersion objects with the same id
     * count once.
     */
    private CacheKey createCacheKeyWithAllProfileRegionVersions(String userName, String profileCode, EffectiveVersionConfiguration configuration) {
        final Set<Integer> allProfileRegionVersionIds = configuration
            .getAllRegionVersionsOnlyForSnapshotExport().stream()
            .map(RegionVersion::getId)
            .collect(Collectors.toSet());
        return createCacheKeyByVersions(userName, profileCode, allProfileRegionVersionIds);
    }

    /**
     * Looks up the user's selected region versions, then lets the resolver turn them into
     * effective ids under the configuration.
     */
    public Set<Integer> getRegionVersionsForUser(String profileCode, String user, EffectiveVersionConfiguration configuration) {
        final Set<RegionVersion> userVersions = userRegionVersionProvider.get(profileCode, user);
        return effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration, userVersions);
    }

    public Optional<OpenSession> getOpenSessionForUser(String profile, String user) {
        return dao.getOpenSession(profile, user);
    }

    /**
     * The order matters: all DAO loads come first, then the session-only checks, which may remove
     * duplicates. Roots are taken out next, children after that, and setRoots runs last with the
     * types and parent references.
     */
    private TreeDomain createTreeFor(String profileCode, int sessionId, Set<Integer> userRegionVersions) {
        log.info("enter createTreeFor, prof={}, sid={}, rvid={}", profileCode, sessionId, userRegionVersions);
        final long start = System.currentTimeMillis();
        // Types are loaded first because getObjectsById needs them to build the objects.
        final Map<String, DomainObjectTypeImpl> typesByCodes = dao.getTypesByCode(profileCode);

        final Map<String, DomainObjectImpl> objectsByIds = dao.getObjectsById(profileCode, sessionId, typesByCodes, userRegionVersions);

        final Map<String, List<ReferenceDto>> parentReference = dao.getReferences(profileCode, sessionId, userRegionVersions);
        final Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds = dao
            .getObjectsDynamicAttributesByObjectId(profileCode, sessionId, userRegionVersions);
        final Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> attributesByObjectIds = dao
            .getObjectsAttributesByObjectId(profileCode, sessionId, userRegionVersions);

        final TreeDomain treeDomain = new TreeDomain(profileCode);
        // A sessionId of 0 or NO_SESSION skips this block, so new parents are not registered and
        // no inconsistencies or duplicates are recorded.
        if (sessionId > 0) {
            treeDomain.addNewParents(dao.getNewParents(profileCode, userRegionVersions));
            findInconsistency(objectsByIds, treeDomain);
        }

        // This runs after findInconsistency, so head duplicates it removed are neither initialised
        // nor returned as roots.
        final List<DomainObjectImpl> roots = getRootsAndInitOthers(objectsByIds, dynamicAttributesByObjectIds, attributesByObjectIds, treeDomain);
        // By this point objectsByIds holds only non-root objects, and children are looked up there
        // by id.
        processChildren(roots, objectsByIds, dynamicAttributesByObjectIds, attributesByObjectIds, treeDomain);
        treeDomain.setRoots(roots, typesByCodes, parentReference);

        final long time = System.currentTimeMillis() - start;
        log.info("leave createTreeFor, time={}, tree={}", time, treeDomain);
        return treeDomain;
    }

    /**
     * Groups object ids under their parent id, using -1 for parentless objects. It collects the
     * base ids that non-head objects select children from, then checks each sibling group. A
     * parent counts as missing when it is neither loaded nor such a base id, and every child of a
     * missing parent is recorded as an inconsistency. Within a group, siblings with the same full
     * token are recorded as duplicates.
     */
    private void findInconsistency(Map<String, DomainObjectImpl> objectsByIds, TreeDomain treeDomain) {
        final Map<Integer, List<Integer>> parentAndChildren = new HashMap<>();
        final Set<Integer> baseElementsOpenInSession = new HashSet<>();
        for (Map.Entry<String, DomainObjectImpl> element : objectsByIds.entrySet()) {
            if (element.getValue().getParentId() == null) {
                getChildren(parentAndChildren, -1).add(element.getValue().getId());
            } else {
                getChildren(parentAndChildren, element.getValue().getParentId()).add(element.getValue().getId());
            }
            // A non-head object whose idToSelectChildren differs from its own id takes its
            // children from that other id, so that id counts as a present parent even if it is not
            // loaded.
            if (!element.getValue().isHead() && !element.getValue().getId().equals(element.getValue().getIdToSelectChildren())) {
                baseElementsOpenInSession.add(element.getValue().getIdToSelectChildren());
            }
        }

        // Reused for each sibling group and cleared per group, so duplicates are only detected
        // among children of the same parent.
        final Map<String, Integer> duplicateTmpId = new HashMap<>();
        for (Map.Entry<Integer, List<Integer>> parent : parentAndChildren.entrySet()) {
            // The -1 group holds root objects, which have no parent that could be missing.
            if (parent.getKey() != -1) {
                if (!baseElementsOpenInSession.contains(parent.getKey())) {
                    if (!objectsByIds.containsKey(Integer.toString(parent.getKey()))) {
                        for (Integer child : parent.getValue()) {
                            DomainObjectImpl element = objectsByIds.get(Integer.toString(child));
                            treeDomain.addInconsistency(DomainTokenResolver.resolveFullToken(getTypeCollectionCode(element), element.getCode()));
                        }
                    }
                }
            }
            duplicateTmpId.clear();
            for (Integer child : parent.getValue()) {
                DomainObjectImpl element = objectsByIds.get(Integer.toString(child));
                StringBuilder tmpId = new StringBuilder(DomainTokenResolver.resolveFullToken(getTypeCollectionCode(element), element.getCode()));
                final Integer previous = duplicateTmpId.get(tmpId.toString());
                // A duplicate is always recorded. Then the head copy leaves objectsByIds: if the
                // current element is head, it is removed and not stored as the latest sibling. If
                // only the previous one is head, the previous one is removed. If neither is head,
                // both stay.
                if (previous != null) {
                    final DomainObjectImpl elementPrevious = objectsByIds.get(Integer.toString(previous));
                    treeDomain.addDuplicated(tmpId.toString());
                    if (element.isHead()) {
                        objectsByIds.remove(Integer.toString(element.getId()));
                        continue;
                    } else if (elementPrevious.isHead()) {
                        objectsByIds.remove(Integer.toString(elementPrevious.getId()));
                    }
                }
                // The latest kept sibling replaces the earlier entry, so a later duplicate is
                // compared against it.
                duplicateTmpId.put(tmpId.toString(), element.getId());
            }
        }
    }

    private String getTypeCollectionCode(DomainObjectImpl element) {
        return element.getTypeCollection().getCode();
    }

    /**
     * Creates the child list the first time a parent id is seen, so callers can add to the result
     * directly.
     */
    private List<Integer> getChildren(Map<Integer, List<Integer>> parentAndChildren, Integer parentId) {
        return parentAndChildren.computeIfAbsent(parentId, k -> new ArrayList<>());
    }

    /**
     * Depth-first: each parent's children are gathered, given their attributes and recursed into
     * before being set on the parent. Children are read from treeDomain.getChildrenIds under
     * idToSelectChildren, and also under the object's own id when that differs.
     */
    private void processChildren(List<DomainObjectImpl> parents,
                                 Map<String, DomainObjectImpl> objectsByIds,
                                 Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                                 Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> attributesByObjectIds,
                                 TreeDomain treeDomain) {


        for (DomainObjectImpl object : parents) {
            String id = Integer.toString(object.getIdToSelectChildren());
            // For a non-head object whose copy source treeDomain marks as changed, children are
            // taken from the new parent id, which is also written back into idToSelectChildren.
            if (wasChangedByOtherSession(treeDomain, object)) {
                log.warn("change from: {} to {}", id, treeDomain.getNewParentId(object.getCopyFrom()));
                id = treeDomain.getNewParentId(object.getCopyFrom());
                object.setIdToSelectChildren(Integer.valueOf(id));
            }
            List<DomainObjectImpl> children = new ArrayList<>();
            for (String childId : treeDomain.getChildrenIds(id)) {
                children.add(getObjectWithAllAttributes(dynamicAttributesByObjectIds, attributesByObjectIds, objectsByIds.get(childId)));
            }
            // For example, an object with id 12 and idToSelectChildren 7 gets the children listed
            // under 7 and then those listed under 12. If both ids are 12, the list is read only
            // once.
            if (!Integer.toString(object.getId()).equals(id)) {
                id = Integer.toString(object.getId());
                for (String childId : treeDomain.getChildrenIds(id)) {
                    children.add(getObjectWithAllAttributes(dynamicAttributesByObjectIds, attributesByObjectIds, objectsByIds.get(childId)));
                }
            }
            processChildren(children, objectsByIds, dynamicAttributesByObjectIds, attributesByObjectIds, treeDomain);
            object.setChildren(children);
        }
    }

    private boolean wasChangedByOtherSession(TreeDomain treeDomain, DomainObjectImpl object) {
        return !object.isHead() && treeDomain.isChangeCopyFrom(object.getCopyFrom());
    }

    /**
     * Every object goes through treeDomain.initObjectIdsAndPath before processChildren queries
     * treeDomain for child ids. Objects without a parent id are returned as roots with attributes
     * attached.
     */
    private List<DomainObjectImpl> getRootsAndInitOthers(Map<String, DomainObjectImpl> objectsByIds,
                                                         Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                                                         Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> attributesByObjectIds,
                                                         TreeDomain treeDomain) {
        final List<DomainObjectImpl> roots = new ArrayList<>();
        final Iterator<Map.Entry<String, DomainObjectImpl>> objectIterator = objectsByIds.entrySet().iterator();
        while (objectIterator.hasNext()) {
            Map.Entry<String, DomainObjectImpl> object = objectIterator.next();
            treeDomain.initObjectIdsAndPath(object.getValue());
            if (isRoot(object.getValue())) {
                roots.add(getObjectWithAllAttributes(dynamicAttributesByObjectIds, attributesByObjectIds, object.getValue()));
                // Removing through the iterator is the only way to drop entries while walking the
                // map without a ConcurrentModificationException; it leaves objectsByIds holding
                // just non-roots.
                objectIterator.remove();
            }
        }
        return roots;
    }

    /**
     * Both maps are keyed by the object id as a string. When an id has no entry, the matching
     * attribute list is left untouched rather than cleared. The same object instance is returned.
     */
    private DomainObjectImpl getObjectWithAllAttributes(Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                                                        Map<String, List<DomainCacheDao.DomainAttributeLoadWrapper>> attributesByObjectIds,
                                                        DomainObjectImpl object) {
        final String id = Integer.toString(object.getId());

        final List<DomainCacheDao.DomainAttributeLoadWrapper> dynamicWrappers = dynamicAttributesByObjectIds.get(id);
        if (dynamicWrappers != null) {
            final List<DomainAttribute> dynamicAttributes = new ArrayList<>(dynamicWrappers.size());
            for (DomainCacheDao.DomainAttributeLoadWrapper wrapper : dynamicWrappers) {
                dynamicAttributes.add(new DomainAttribute(wrapper.getDto(), object, valueProvider));
            }
            object.setDynamicAttributes(dynamicAttributes);
        }

        final List<DomainCacheDao.DomainAttributeLoadWrapper> attributeWrappers = attributesByObjectIds.get(id);
        if (attributeWrappers != null) {
            final List<DomainAttribute> attributes = new ArrayList<>(attributeWrappers.size());
            for (DomainCacheDao.DomainAttributeLoadWrapper wrapper : attributeWrappers) {
                final DomainAttributeDto attributeDto = wrapper.getDto();
                // The loaded DTO itself is changed to carry the owning object's collection before
                // it is wrapped; dynamic attribute DTOs are not changed this way.
                attributeDto.setDomainType(object.getCollection());
                attributes.add(new DomainAttribute(attributeDto, object, valueProvider));
            }
            object.setAttributes(attributes);
        }
        return object;
    }


    private boolean isRoot(DomainObjectImpl object) {
        return object.getParentId() == null;
    }

}
