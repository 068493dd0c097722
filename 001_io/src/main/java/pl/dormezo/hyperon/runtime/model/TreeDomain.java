/*
 * Holds one profile's domain tree, with its root objects, its object types keyed by full code and
 * the regions its objects come from. setRoots loads it: it indexes the types, then walks the tree
 * depth first to set parent links, build slash-separated paths and report attribute load times. It
 * then resolves cross references by path, collects the root types and clears the scratch maps.
 * childrenIds and newCopyFromId, filled through initObjectIdsAndPath and addNewParents, last only
 * until the end of the next setRoots. Path lookups go through a fresh root object whose children
 * are the root elements.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.dao.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.profiler.attribute.AttributeKey;
import pl.dormezo.hyperon.runtime.profiler.engine.AttributeEngineProfiler;

/**
 * Drzewo domeny
 */
public class TreeDomain {

    public static final String PATH_SEPARATOR = "/";
    public static final String ELEMENT_PREFIX = "[";
    public static final String ELEMENT_SUFFIX = "]";
    public static final String MISSING_REF_CODE = "!!";
    private final String profile;
    /**
     * Region of every object visited by the last setRoots, cleared and refilled on each load.
     */
    private Set<RegionCached> cachedRegions = new HashSet<>();
    private List<HyperonDomainObjectImpl> rootElements = new ArrayList<>();
    /** Mapowanie FULL_CODE do obiektu typu domeny*/
    private Map<String, HyperonDomainObjectTypeImpl> typesByCodes = new HashMap<>();
    private List<HyperonDomainObjectType> rootTypes = new ArrayList<>();

    /**
     * Scratch map from object id, as a string, to its path. A parent's entry must exist before its
     * children are handled, which the depth-first walk in updateElements provides.
     */
    private Map<String, String> pathById = new HashMap<>();

    /**
     * Scratch map from a parent id to its children's ids, in the order initObjectIdsAndPath
     * received them.
     */
    private Map<String, List<String>> childrenIds = new HashMap<>();

    /**
     * Scratch map from an old copy-from id to the parent id that replaces it.
     */
    private Map<String, Integer> newCopyFromId = new HashMap<>();

    /**
     * Problems reported by callers; any entry in either set makes isValid return false.
     */
    private Set<String> inconsistency = new HashSet<>();
    private Set<String> duplicated = new HashSet<>();

    public TreeDomain(String profile) {
        this.profile = profile;
    }

    /**
     * A blank path or "/" returns a synthetic root holding all root elements. Any other path is
     * handed to that root's getDomain.
     */
    public HyperonDomainObject getObjectsByPath(String path) {
        if (isRootPath(path)) {
            return getRoot();
        }
        return getRoot().getDomain(path);
    }

    /**
     * Types are stored under their full codes, so the token built here must equal one of those
     * codes to find anything.
     */
    public HyperonDomainObjectType getType(String typeCode, String collectionCode) {
        return typesByCodes.get(fullTokenResolver(typeCode, collectionCode));
    }

    public static String fullTokenResolver(String typeCode, String elementCode) {
        return DomainTokenResolver.resolveFullToken(typeCode, elementCode);
    }

    public boolean isAnyRoot() {
        return !rootElements.isEmpty();
    }

    /**
     * Objects without a parent are not recorded. A null id is stored as an empty string, and
     * repeated calls add the id again.
     */
    public void initObjectIdsAndPath(HyperonDomainObjectImpl domainObj) {
        if (domainObj.getParentId() == null) {
            return;
        }
        String parentId = domainObj.getParentId().toString();
        List<String> children = childrenIds.get(parentId);
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(Objects.isNull(domainObj.getId()) ? "" : domainObj.getId().toString());
        childrenIds.put(parentId, children);
    }

    public void setRoots(List<HyperonDomainObjectImpl> roots, Map<String, HyperonDomainObjectTypeImpl> types,
            Map<String, List<ReferenceDto>> parentReference, Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> objectIdToAllAttributes) {

        // Replaces any earlier type map, re-keyed by each type's full code.
        typesByCodes = getTypesByCode(types);
        rootElements = new ArrayList<>(roots);

        pathById.clear();
        cachedRegions.clear();

        // Paths must be set before references are resolved, because processReference finds targets
        // by path.
        updateElements(roots, null, objectIdToAllAttributes);
        processReferences(roots, parentReference, new HashSet<>());

        findRootType();

        // Runs last, so scratch data added before this call is gone once it returns.
        clearTempElements();
    }

    public void addInconsistency(String value) {
        inconsistency.add(value);
    }

    public void addDuplicated(String value) {
        duplicated.add(value);
    }

    /**
     * Depth-first walk that gives each object listed in parentReference one reference per entry.
     * An id already in processed is skipped together with its whole subtree.
     */
    private void processReferences(Collection<HyperonDomainObjectImpl> parents, Map<String, List<ReferenceDto>> parentReference, Set<Integer> processed) {

        for (HyperonDomainObjectImpl object : parents) {

            final String id = Integer.toString(object.getId());
            if (parentReference.containsKey(id)) {

                if (processed.contains(object.getId())) {
                    continue;
                }
                processed.add(object.getId());

                List<ReferenceDto> paths = parentReference.get(id);

                for (ReferenceDto path : paths) {
                    HyperonDomainObjectImpl reference = processReference(object.getId(), path);
                    object.addReference(reference, path.getParentCollectionCode());
                }
            }
            processReferences(object.getChildren(), parentReference, processed);
        }
    }

    private HyperonDomainObjectImpl processReference(Integer parentId, ReferenceDto path) {
        // Drops the path's last character before the lookup, so "/a/b/" is looked up as "/a/b".
        // When nothing matches, a placeholder stands in.
        HyperonDomainObject referenced = getObjectsByPath(path.getPath().substring(0, path.getPath().length() - 1));
        if (null == referenced) {
            referenced = createReference(parentId, path);
        }
        return (HyperonDomainObjectImpl) referenced;
    }

    /**
     * Placeholder for a target that could not be found: a temporary id, code "!!", the full
     * reference path, a type built from the reference's collection id and parent collection code,
     * and an empty region.
     */
    private HyperonDomainObject createReference(Integer parentId, ReferenceDto path) {

        HyperonDomainObjectTypeImpl collection = new HyperonDomainObjectTypeImpl(path.getCollectionId(), path.getParentCollectionCode(), "");
        HyperonDomainObjectImpl referenced = new HyperonDomainObjectImpl(HyperonDomainObjectImpl.getTmpId(), MISSING_REF_CODE, path.getPath(), "", collection, parentId, true);
        referenced.setRegion(new RegionCached());

        return referenced;
    }

    /**
     * When two types share a full code, one of them overwrites the other.
     */
    private Map<String, HyperonDomainObjectTypeImpl> getTypesByCode(Map<String, HyperonDomainObjectTypeImpl> types) {
        Map<String, HyperonDomainObjectTypeImpl> result = new HashMap<>();
        for (Map.Entry<String, HyperonDomainObjectTypeImpl> type : types.entrySet()) {
            result.put(type.getValue().getFullCode(), type.getValue());
        }
        return result;
    }

    /**
     * Collects every type flagged as a root collection, in the map's iteration order.
     */
    private void findRootType() {
        rootTypes.clear();
        for (Map.Entry<String, HyperonDomainObjectTypeImpl> typeByCode : typesByCodes.entrySet()) {
            if (typeByCode.getValue().isRootCollection()) {
                rootTypes.add(typeByCode.getValue());
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the scratch map; an unknown parent id gives an
     * empty list.
     */
    public List<String> getChildrenIds(String parentId) {
        if (childrenIds.get(parentId) != null) {
            return new ArrayList<>(childrenIds.get(parentId));
        }
        return new ArrayList<>();
    }

    /**
     * Order matters: the path needs the parent's path already in pathById, and the profiler
     * entries use the path, so both come before recursing into the children.
     */
    private void updateElements(Collection<HyperonDomainObjectImpl> roots, HyperonDomainObjectImpl parent, Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> objectIdToAllAttributes) {

        for (HyperonDomainObjectImpl obj : roots) {
            obj.setParent(parent);
            setFullPath(obj);
            updateAttributeProfilerLoadTime(objectIdToAllAttributes, obj);

            cachedRegions.add(obj.getRegion());
            updateElements(obj.getChildren(), obj, objectIdToAllAttributes);
        }
    }

    /**
     * Roots get "/" plus their element code. A child appends its code to the parent's path, adding
     * a separator only when missing: parent "/a" with code "b" gives "/a/b", and parent "/" gives
     * "/b".
     */
    private void setFullPath(HyperonDomainObjectImpl domainObj) {
        String path;
        if (domainObj.getParentId() == null) {
            path = PATH_SEPARATOR + domainObj.getFullElementCode();
        } else {
            StringBuilder parentPath = new StringBuilder(pathById.get(Integer.toString(domainObj.getParentId())));
            if (!StringUtils.endsWith(parentPath, PATH_SEPARATOR)) {
                parentPath.append(PATH_SEPARATOR);
            }
            path = parentPath.append(domainObj.getFullElementCode()).toString();
        }
        domainObj.setPath(path);
        // jeżeli domena ma zmienione id to id z selecta (getIdToSelectChildren) jest identyfikatorem zbioru przetworzonego
        pathById.put(Integer.toString(domainObj.getIdToSelectChildren()), path);
        // jeżeli to zmiana wpisu pod nazwą shorcuta
        if (!domainObj.getIdToSelectChildren().equals(domainObj.getId())) {
            pathById.put(Integer.toString(domainObj.getId()), path);
        }
    }

    /**
     * Reports each attribute loaded for this object to the domain profiler under the object's path
     * and the attribute code, with its measured start and end. Objects with no attributes report
     * nothing.
     */
    private void updateAttributeProfilerLoadTime(Map<String, List<DomainCacheJdbcDao.DomainAttributeLoadWrapper>> objectIdToAllAttributes,
            HyperonDomainObjectImpl obj) {

        objectIdToAllAttributes.getOrDefault(Integer.toString(obj.getId()), Collections.emptyList())
                .forEach(wrapper -> AttributeEngineProfiler.DOMAIN.addLoadMeasure(
                        new AttributeKey(obj.getPath(), wrapper.getDto().getCode()),
                        wrapper.getLoadTime().getStart(),
                        wrapper.getLoadTime().getEnd()
                ));
    }

    /**
     * Also wipes newCopyFromId, so replacements given to addNewParents serve a single load.
     */
    private void clearTempElements() {
        childrenIds.clear();
        pathById.clear();
        newCopyFromId.clear();
    }

    public boolean isRootPath(String path) {
        return StringUtils.isBlank(path) || path.equals(PATH_SEPARATOR);
    }

    /**
     * Builds a new empty object on every call and gives it rootElements as its children.
     */
    private HyperonDomainObject getRoot() {
        HyperonDomainObjectImpl rootObject = new HyperonDomainObjectImpl();
        rootObject.setChildren(rootElements);
        return rootObject;
    }

    public boolean isValid() {
        return inconsistency.isEmpty() && duplicated.isEmpty();
    }

    /**
     * Removes at most the first matching root, then appends childNew when it is not null; passing
     * null only removes. Roots of a multiple type are compared by getPath, the others by
     * getFullPath. A childPath of "/a/" is tried both as "/a/" and as "/a".
     */
    public void reloadRootElement(String childPath, HyperonDomainObjectImpl childNew) {
        // the path may end with a separator
        final String fullChildPath = childPath.endsWith(PATH_SEPARATOR) ? StringUtils.substringBeforeLast(childPath, PATH_SEPARATOR) : childPath;

        for (Iterator<HyperonDomainObjectImpl> iterator = rootElements.iterator(); iterator.hasNext();) {
            HyperonDomainObjectImpl element = iterator.next();
            final String elementPath;
            if (((HyperonDomainObjectTypeImpl) element.getCollection()).isMultiple()) {
                elementPath = element.getPath();
            } else {
                elementPath = element.getFullPath();
            }

            if (fullChildPath.equals(elementPath) || childPath.equals(elementPath)) {
                iterator.remove();
                break;
            }
        }
        if (childNew != null) {
            rootElements.add(childNew);
        }
    }

    /**
     * False for null. True once addNewParents has stored the id, until the scratch maps are
     * cleared.
     */
    public boolean isChangeCopyFrom(Integer copyFrom) {
        return copyFrom != null && newCopyFromId.containsKey(Integer.toString(copyFrom));
    }

    /**
     * Call only after isChangeCopyFrom returns true for the same id, because the stored Integer is
     * unboxed.
     */
    public String getNewParentId(Integer copyFrom) {
        return Integer.toString(newCopyFromId.get(Integer.toString(copyFrom)));
    }

    public void addNewParents(Map<String, Integer> newParents) {
        newCopyFromId.putAll(newParents);
    }

    @Override
    public String toString() {
        return "MpTreeDomain [cachedRegions=" + cachedRegions + ", rootElements=" + rootElements + "]";
    }

    public String getProfile() {
        return profile;
    }

    /**
     * Returns the live set rather than a copy, so changes are visible to this tree.
     */
    public Set<RegionCached> getCachedRegions() {
        return cachedRegions;
    }

    public List<HyperonDomainObjectType> getRootTypes() {
        return rootTypes;
    }
}
