/*
 * Builds domain trees for a profile from objects, types, references and attributes that the DAO
 * loads, filtered by region version ids. The effective version resolver works those ids out from
 * the user's region versions and an optional configuration. createDomainTree and createTrees both
 * end in createTreeFor. That method loads flat maps keyed by decimal id strings, checks session
 * trees for orphans and duplicate siblings, detaches roots and then attaches children and
 * attributes recursively. Cache keys pair a session id built from user and profile with the
 * version id set. Every attribute built here gets the current valueProvider, which the setter can
 * replace after construction.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.cache.UserRegionVersionProvider;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.dao.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.model.DomainAttributeDto;
import pl.dormezo.hyperon.runtime.model.DomainTokenResolver;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.hyperon.runtime.model.OpenSession;
import pl.dormezo.hyperon.runtime.model.ReferenceDto;
import pl.dormezo.hyperon.runtime.model.RegionCached;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.model.TreeDomain;

/**
 * create tree domain by profile, user name and version restriction
 */
public class MpDomainCacheProvider {

  private static final Logger log = LoggerFactory.getLogger(MpDomainCacheProvider.class);
  /**
   * Session id used for trees built without an open session; createTreeFor runs the new-parent and
   * inconsistency steps only when the session id is above -1, so this value skips them.
   */
  private static final int HEAD_ELEMENTS_IDENTIFIER = -1;
  private final DomainCacheJdbcDao dao;
  private final EffectiveVersionResolver effectiveVersionResolver;
  private final UserRegionVersionProvider userRegionVersionProvider;
  /**
   * Not final because setAttributeValueProvider can replace it; only attributes created after the
   * replacement see the new provider.
   */
  private AttributeValueProvider valueProvider;

  /**
   * create MpDomainCacheProvider
   * @param dao db access
   */
  public MpDomainCacheProvider(DomainCacheJdbcDao dao, EffectiveVersionResolver effectiveVersionResolver,
                               UserRegionVersionProvider userRegionVersionProvider) {
    // Leaves valueProvider null until setAttributeValueProvider is called, so attributes built
    // before then receive null.
    this(dao, effectiveVersionResolver, userRegionVersionProvider, null);
  }

  /**
   * create MpDomainCacheProvider
   *  @param dao db access
   * @param valueProvider attributes configuration loader
   */
  public MpDomainCacheProvider(DomainCacheJdbcDao dao,EffectiveVersionResolver effectiveVersionResolver,
                               UserRegionVersionProvider userRegionVersionProvider,AttributeValueProvider valueProvider) {
    this.dao = dao;
    this.valueProvider = valueProvider;
    this.effectiveVersionResolver = effectiveVersionResolver;
    this.userRegionVersionProvider = userRegionVersionProvider;
  }

  /**
   * define AttributeValueProvider which read attribute values
   * @param valueProvider attributes configuration loader
   */
  public void setAttributeValueProvider(AttributeValueProvider valueProvider) {
    this.valueProvider = valueProvider;
  }

  /**
   * create domain tree for profile and version restriction
   * @param profileCode freezed profile code
   * @param configuration configuration restriction
   * @return domain tree
   */
  public TreeDomain createDomainTree(String profileCode, EffectiveVersionConfiguration configuration) {
    // An empty set means the resolver works from the configuration alone, with no user-specific
    // region versions.
    return createDomainTree(profileCode, configuration, Collections.emptySet());
  }

  /**
   * create domain tree for profile and version restriction
   * @param profileCode freezed profile code
   * @param configuration configuration restriction
   * @return domain tree
   */
  public TreeDomain createDomainTree(String profileCode, EffectiveVersionConfiguration configuration, Set<RegionVersion> userVersions) {
    log.trace("creating domain tree for profile:{} using version configuration:{}", profileCode, configuration);
    // The resolved ids filter every DAO query in createTreeFor, so the tree holds only objects,
    // references and attributes from those region versions.
    Set<Integer> userRegionVersionIds = effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration, userVersions);
    return createTreeFor(profileCode, HEAD_ELEMENTS_IDENTIFIER, userRegionVersionIds);
  }

  /**
   * create tree for active session (with head) or general tree
   *
   * @param profile freezed profile code
   * @param user    user logged
   * @return Map cacheKey with domain tree
   */
  public Map<CacheKey, TreeDomain> createTrees(String profile, String user,
                                               EffectiveVersionConfiguration configuration) {
    log.trace("entering createTrees(profile={},user={}, configuration={})", profile, user, configuration);
    Map<CacheKey, TreeDomain> result = new HashMap<>();
    // When the DAO finds open sessions, each gets its own tree and the fallback below is skipped.
    List<OpenSession> sessions = getOpenSessionsForUser(profile, user);
    if (!sessions.isEmpty()) {
      log.trace("creating tree domain for active session");
    }
    for (OpenSession session : sessions) {
      // Versions and the cache key use the session's user name, not the user argument, so each
      // entry is keyed to the session owner.
      Set<Integer> userRegionVersions = getRegionVersionsForUser(profile, session.getUserName(), configuration);
      // Passing the session id instead of -1 turns on the new-parent and inconsistency handling in
      // createTreeFor.
      TreeDomain tree = createTreeFor(profile, session.getId(), userRegionVersions);
      log.trace("creating cacheKey for userRegionVersions: {}", userRegionVersions);
      CacheKey cacheKey = createCacheKeyByVersions(session.getUserName(), profile, userRegionVersions);
      log.trace("active session. Created cacheKey: {}", cacheKey);
      // Entries whose keys are equal replace one another, so the map holds one tree per distinct
      // key.
      result.put(cacheKey, tree);
    }
    // The fallback runs only when there are no sessions and the user is not blank; a blank user
    // with no sessions returns an empty map.
    if (sessions.isEmpty() && StringUtils.isNotBlank(user)) {
      log.trace("-- no active session, set some userVersion");
      Set<Integer> userRegionVersions = getRegionVersionsForUser(profile, user, configuration);
      log.trace("creating cacheKey for userRegionVersions: {}", userRegionVersions);
      TreeDomain tree = createTreeFor(profile, HEAD_ELEMENTS_IDENTIFIER, userRegionVersions);
      CacheKey cacheKey = createCacheKeyByVersions(user, profile, userRegionVersions);
      log.trace("no active session. Created cacheKey: {}", cacheKey);
      result.put(cacheKey, tree);
    }
    log.trace("finishing createTrees(profile={},user={}, configuration={})", profile, user, configuration);
    return result;
  }

  public CacheKey createCacheKeyByVersions(String userName, String profile, Set<Integer> userRegionVersions) {
    // The key combines the user/profile session id with the exact version id set, so the same user
    // with a different set of versions gets a different key.
    return new CacheKey(SessionIdBuilder.getId(userName, profile), userRegionVersions);
  }

  public CacheKey createCacheKeyByConfiguration(String userName, String profileCode, EffectiveVersionConfiguration configuration) {
    // For a snapshot export configuration, the user's stored region versions and the resolver are
    // bypassed, and the key is built from every region version the configuration lists for the
    // profile.
    if (configuration != null && configuration.isSnapshotExportConfiguration()) {
      return createCacheKeyWithAllProfileRegionVersions(userName, profileCode, configuration);
    } else {
      Set<Integer> regionVersionsForUser = getRegionVersionsForUser(profileCode, userName, configuration);
      return createCacheKeyByVersions(userName, profileCode, regionVersionsForUser);
    }
  }

  private CacheKey createCacheKeyWithAllProfileRegionVersions(String userName, String profileCode, EffectiveVersionConfiguration configuration) {
    // Only the ids are kept, so the key compares equal to one built by createCacheKeyByVersions
    // with the same id set.
    Set<Integer> allProfileRegionVersionIds = configuration.getAllRegionVersionsOnlyForSnapshotExport()
        .stream().map(RegionVersion::getId).collect(Collectors.toSet());
    return createCacheKeyByVersions(userName, profileCode, allProfileRegionVersionIds);
  }

  /**
   * reload cache for path decomposed to parent path and id
   * @param childPath path without last token
   * @param childElementId id for last token
   * @param type object type
   * @param tree domain tree
   * @param profile freezed profile code
   * @param user logged user
   * @return re-created object
   */
  public HyperonDomainObject reloadElement(String childPath, int childElementId, HyperonDomainObjectType type, TreeDomain tree, String profile,
                                           String user) {
    // Uses no configuration, so the element is loaded with the versions the resolver derives from
    // the user's stored region versions alone.
    Set<Integer> regionIds = getRegionVersionsForUser(profile, user);
    // The type is cast to the implementation class the DAO expects; a null result means the object
    // does not exist within those versions, and the method returns null.
    HyperonDomainObjectImpl element = dao.getObjectById(childElementId, childPath, (HyperonDomainObjectTypeImpl) type, valueProvider, regionIds);
    if (element == null) {
      return null;
    }
    // References are looked up by object id alone and, unlike the object query, are not filtered
    // by region versions.
    List<ReferenceDto> references = dao.getReferences(childElementId);
    for (ReferenceDto path : references) {
      // The referencing object is looked up in the existing tree by the stored path minus its last
      // character.
      HyperonDomainObject referenced = tree.getObjectsByPath(path.getPath().substring(0, path.getPath().length() - 1));
      if (referenced == null) {
        // placeholder for a referencing object not present in the tree
        HyperonDomainObjectTypeImpl collection = new HyperonDomainObjectTypeImpl(path.getCollectionId(), path.getParentCollectionCode(), "");
        referenced = new HyperonDomainObjectImpl(HyperonDomainObjectImpl.getTmpId(), "!!", path.getPath(), "", collection, element.getId(), true);

        ((HyperonDomainObjectImpl) referenced).setRegion(new RegionCached());
      }
      element.addReference((HyperonDomainObjectImpl) referenced, path.getParentCollectionCode());
    }
    return element;
  }

  /**
   * get type for object
   * @param profileCode freezed profile code
   * @param childElementId object id
   * @return object type
   */
  public HyperonDomainObjectType getTypeForElement(String profileCode, int childElementId) {
    // The types map is keyed by collection id as a decimal string, so a collection id of 12 is
    // looked up as "12".
    Map<String, HyperonDomainObjectTypeImpl> types = dao.getTypesByCode(profileCode);
    Integer typeId = dao.getCollectionId(childElementId);
    return types.get(Integer.toString(typeId));
  }


  private Set<Integer> getRegionVersionsForUser(String profile, String user) {
    return getRegionVersionsForUser(profile, user, null);
  }

  public Set<Integer> getRegionVersionsForUser(String profileCode, String user, EffectiveVersionConfiguration configuration) {
    // Unlike the public createDomainTree, these versions come from the user region version
    // provider rather than from the caller.
    Set<RegionVersion> userVersions = userRegionVersionProvider.get(profileCode, user);
    return effectiveVersionResolver.getEffectiveVersionIds(profileCode, configuration, userVersions);
  }

  private List<OpenSession> getOpenSessionsForUser(String profile, String user) {
    return dao.getOpenSessions(profile, user);
  }

  private TreeDomain createTreeFor(String profileCode, int sessionId, Set<Integer> userRegionVersions) {
    log.trace("entering createTreeFor(profile={},sessionId={}, userRegions={})", profileCode, sessionId, userRegionVersions);
    long start = System.currentTimeMillis();
    // Everything is loaded up front as flat maps keyed by decimal id strings; the steps below only
    // rearrange these in-memory maps and make no further DAO calls.
    Map<String, HyperonDomainObjectTypeImpl> typesByCodes = dao.getTypesByCode(profileCode);
    Map<String, HyperonDomainObjectImpl> objectsByIds = dao.getObjectsById(profileCode, sessionId, typesByCodes, userRegionVersions);
    Map<String, List<ReferenceDto>> parentReference = dao.getReferences(profileCode, sessionId, userRegionVersions);
    Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds = dao.getObjectsDynamicAttributesByObjectId(profileCode, sessionId,
                                                                                                                                            userRegionVersions);
    Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> attributesByObjectIds = dao.getObjectsAttributesByObjectId(profileCode, sessionId, userRegionVersions);
    TreeDomain treeDomain = new TreeDomain(profileCode);
    if (sessionId > -1) {
      // New parents must be registered before processChildren, which asks the tree whether a
      // copy's source has moved.
      treeDomain.addNewParents(dao.getNewParents(profileCode, userRegionVersions));
      // Runs before roots are extracted because it may remove duplicated head objects from
      // objectsByIds, so they never enter the tree.
      findInconsistency(objectsByIds, treeDomain);
    }
    // Roots are removed from objectsByIds here, so only non-root objects stay in the map for child
    // lookup.
    List<HyperonDomainObjectImpl> roots = getRootsAndInitOthers(objectsByIds, dynamicAttributesByObjectIds, attributesByObjectIds, treeDomain);
    processChildren(roots, objectsByIds, dynamicAttributesByObjectIds, attributesByObjectIds, treeDomain);
    // Attributes are passed again as one merged map, alongside the types and the references from
    // the rows' parent side.
    treeDomain.setRoots(roots, typesByCodes, parentReference, concatAttributes(dynamicAttributesByObjectIds, attributesByObjectIds));
    long time = System.currentTimeMillis() - start;
    log.trace("finishing createTreeFor(profile={},sessionId={}) in time {}", profileCode, sessionId, time);
    return treeDomain;
  }

  private Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> concatAttributes(Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                                                                                            Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> attributesByObjectIds) {
    // For an id in both maps the merge keeps dynamic attributes first: dynamic [d1] and regular
    // [a1, a2] for id "5" become [d1, a1, a2].
    return Stream.concat(dynamicAttributesByObjectIds.entrySet().stream(), attributesByObjectIds.entrySet().stream())
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                  (attrs1, attrs2) -> {
                                    List<DomainCacheJdbcDao.DomainAttributeLoadWrapper> concatList = new ArrayList<>(attrs1.size() + attrs2.size());
                                    concatList.addAll(attrs1);
                                    concatList.addAll(attrs2);
                                    return concatList;
                                  }));
  }

  /**
   * Groups object ids by parent id, with -1 for roots, and collects the children-selection ids of
   * non-head objects whose own id differs. These ids belong to base elements opened in the
   * session. It then reports orphans and duplicate siblings to the tree.
   */
  private void findInconsistency(Map<String, HyperonDomainObjectImpl> objectsByIds, TreeDomain treeDomain) {
    Map<Integer, List<Integer>> parentAndChildren = new HashMap<>();
    Set<Integer> baseElementOpenIsSession = new HashSet<>();
    for (Map.Entry<String, HyperonDomainObjectImpl> element : objectsByIds.entrySet()) {
      if (element.getValue().getParentId() == null) {
        getChildren(parentAndChildren, -1).add(element.getValue().getId());
      } else {
        getChildren(parentAndChildren, element.getValue().getParentId()).add(element.getValue().getId());
      }
      // A non-head object whose selection id differs from its own id points at a base element, so
      // that base counts as a known parent even when it is not in the map.
      if (!element.getValue().isHead() && !element.getValue().getId().equals(element.getValue().getIdToSelectChildren())) {
        baseElementOpenIsSession.add(element.getValue().getIdToSelectChildren());
      }
    }
    Map<String, Integer> duplicateTmpId = new HashMap<>();
    for (Map.Entry<Integer, List<Integer>> parent : parentAndChildren.entrySet()) {
      // A parent is missing when it is not a root marker, not a session base element and absent
      // from the loaded objects; every child of such a parent is reported by its full
      // type-and-code token.
      if (parent.getKey() != -1 && !baseElementOpenIsSession.contains(parent.getKey()) && !objectsByIds.containsKey(Integer.toString(parent.getKey()))) {
        for (Integer child : parent.getValue()) {
          HyperonDomainObjectImpl element = objectsByIds.get(Integer.toString(child));
          treeDomain.addInconsistency(DomainTokenResolver.resolveFullToken(getTypeCollectionCode(element), element.getCode()));
        }
      }
      // Cleared for each parent, so duplicates are detected only among siblings, not across the
      // whole tree.
      duplicateTmpId.clear();
      for (Integer child : parent.getValue()) {
        HyperonDomainObjectImpl element = objectsByIds.get(Integer.toString(child));
        // Siblings are compared by the token built from collection code and object code, so two
        // objects with different ids but the same collection and code count as duplicates.
        StringBuilder tmpId = new StringBuilder(DomainTokenResolver.resolveFullToken(getTypeCollectionCode(element), element.getCode()));
        Integer previous = duplicateTmpId.get(tmpId.toString());
        if (previous != null) {
          HyperonDomainObjectImpl elementPrevious = objectsByIds.get(Integer.toString(previous));
          treeDomain.addDuplicated(tmpId.toString());
          // Of a duplicate pair, a head copy is removed: the current one if it is head, otherwise
          // the earlier one if that is head. If neither is head, both stay and only the duplicate
          // is recorded.
          if (element.isHead()) {
            objectsByIds.remove(Integer.toString(element.getId()));
          } else if (elementPrevious.isHead()) {
            objectsByIds.remove(Integer.toString(elementPrevious.getId()));
          }
        }
        // The latest sibling id overwrites the earlier one, even if it was just removed, so a
        // third copy is compared with the second.
        duplicateTmpId.put(tmpId.toString(), element.getId());
      }
    }
  }

  private String getTypeCollectionCode(HyperonDomainObjectImpl element) {
    return element.getTypeCollection().getCode();
  }

  private List<Integer> getChildren(Map<Integer, List<Integer>> parentAndChildren, Integer parentId) {
    // Creates the child list the first time a parent id is seen, so callers can add to it
    // directly.
    return parentAndChildren.computeIfAbsent(parentId, k -> new ArrayList<>());
  }

  private void processChildren(List<HyperonDomainObjectImpl> parents, Map<String, HyperonDomainObjectImpl> objectsByIds,
                               Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                               Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> attributesByObjectIds,
                               TreeDomain treeDomain) {
    // Depth-first: each parent's children are collected and processed recursively before
    // setChildren, so a subtree is complete when it is attached.
    for (HyperonDomainObjectImpl object : parents) {
      String id = Integer.toString(object.getIdToSelectChildren());
      // A non-head copy whose source was given a new parent in the tree is redirected; the new id
      // is stored on the object so later lookups use it.
      if (wasChangedByOtherSession(treeDomain, object)) {
        log.warn("change from: {} to {}", id, treeDomain.getNewParentId(object.getCopyFrom()));
        id = treeDomain.getNewParentId(object.getCopyFrom());
        object.setIdToSelectChildren(Integer.valueOf(id));
      }
      List<HyperonDomainObjectImpl> children = new ArrayList<>();
      // Children registered under the selection id come first, each given its attributes as it is
      // collected.
      for (String childId : treeDomain.getChildrenIds(id)) {
        children.add(getObjectWithAllAttributes(dynamicAttributesByObjectIds, attributesByObjectIds, objectsByIds.get(childId)));
      }
      // When the object's own id differs from its selection id, children under both are merged.
      // For example, id 10 selecting 7 gets the children of 7 followed by those of 10.
      if (!Integer.toString(object.getId()).equals(id)) {
        id = Integer.toString(object.getId());
        for (String childId : treeDomain.getChildrenIds(id)) {
          HyperonDomainObjectImpl child = getObjectWithAllAttributes(dynamicAttributesByObjectIds, attributesByObjectIds, objectsByIds.get(childId));
          children.add(child);
        }
      }
      processChildren(children, objectsByIds, dynamicAttributesByObjectIds, attributesByObjectIds, treeDomain);
      object.setChildren(children);
    }
  }

  private boolean wasChangedByOtherSession(TreeDomain treeDomain, HyperonDomainObjectImpl object) {
    // Head objects are never redirected, whatever the tree records for their source.
    return !object.isHead() && treeDomain.isChangeCopyFrom(object.getCopyFrom());
  }

  private List<HyperonDomainObjectImpl> getRootsAndInitOthers(Map<String, HyperonDomainObjectImpl> objectsByIds,
                                                              Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                                                              Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> attributesByObjectIds,
                                                              TreeDomain treeDomain) {
    List<HyperonDomainObjectImpl> roots = new ArrayList<>();
    // An explicit iterator lets roots be removed from the map while it is traversed, which a
    // for-each loop over entrySet would not allow.
    Iterator<Map.Entry<String, HyperonDomainObjectImpl>> objectIterator = objectsByIds.entrySet().iterator();
    while (objectIterator.hasNext()) {
      Map.Entry<String, HyperonDomainObjectImpl> object = objectIterator.next();
      // Every object, root or not, is registered with the tree here; processChildren relies on
      // this registration when it asks the tree for child ids.
      treeDomain.initObjectIdsAndPath(object.getValue());
      if (isRoot(object.getValue())) {
        HyperonDomainObjectImpl root = getObjectWithAllAttributes(dynamicAttributesByObjectIds, attributesByObjectIds, object.getValue());
        roots.add(root);
        objectIterator.remove();
      }
    }
    return roots;
  }

  private HyperonDomainObjectImpl getObjectWithAllAttributes(Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> dynamicAttributesByObjectIds,
                                                             Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> attributesByObjectIds,
                                                             HyperonDomainObjectImpl object) {
    // Both attribute maps are keyed by the object id as a decimal string, the same form used for
    // objectsByIds.
    String id = Integer.toString(object.getId());
    List<HyperonDomainAttribute> objectAttributes = new ArrayList<>();
    // The object's dynamic attribute list is set only when the map has an entry; otherwise the
    // object is left unchanged.
    if (dynamicAttributesByObjectIds.get(id) != null) {
      for (DomainCacheJdbcDao.DomainAttributeLoadWrapper attribute : dynamicAttributesByObjectIds.get(id)) {
        objectAttributes.add(new HyperonDomainAttribute(attribute.getDto(), object, valueProvider));
      }
      object.setDynamicAttributes(objectAttributes);
    }
    // A fresh list keeps the regular attributes separate from the dynamic list set above.
    objectAttributes = new ArrayList<>();
    if (attributesByObjectIds.get(id) != null) {
      for (DomainCacheJdbcDao.DomainAttributeLoadWrapper attribute : attributesByObjectIds.get(id)) {
        DomainAttributeDto attributeDto = attribute.getDto();
        // Each regular attribute's DTO is given the object's collection as its domain type before
        // the attribute is built.
        attributeDto.setDomainType(object.getCollection());
        objectAttributes.add(new HyperonDomainAttribute(attributeDto, object, valueProvider));
      }
      object.setAttributes(objectAttributes);
    }
    return object;
  }

  private boolean isRoot(HyperonDomainObjectImpl object) {
    // Roots are objects with no parent id; findInconsistency files the same objects under the -1
    // key.
    return object.getParentId() == null;
  }

}
