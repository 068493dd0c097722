/*
 * Builds and queries a tree of domain objects for one profile. setRoots is the main step: it
 * indexes types by full code, links each element to its parent, computes each element's
 * slash-separated path, gathers the regions seen, resolves references by path, collects root types
 * and then clears the temporary maps. initObjectIdsAndPath and addNewParents fill temporary maps
 * that must be read before setRoots clears them. addInconsistency and addDuplicated record
 * problems that make isValid false.
 */
package io.oblevik.runtime.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class TreeDomain {

    public static final String PATH_SEPARATOR = "/";
    public static final String ELEMENT_PREFIX = "[";
    public static final String ELEMENT_SUFFIX = "]";
    /**
     * Code given to placeholder objects that stand for references whose path matched nothing.
     */
    public static final String MISSING_REF_CODE = "!!";

    @Getter
    private final String profile;

    // Regions in which the elements occur
    @Getter
    private Set<RegionCached>  cachedRegions = new HashSet<>();
    /**
     * Top-level objects. Path lookups start from a synthetic root that wraps this list.
     */
    private List<DomainObjectImpl> rootElements = new ArrayList<>();

    /**
     * Keyed by the full code of each type, the same token that fullTokenResolver builds for
     * lookups.
     */
    private Map<String, DomainObjectTypeImpl> typesByCodes = new HashMap<>();
    @Getter
    private List<DomainObjectType> rootTypes = new ArrayList<>();

    /**
     * Maps an element id to its computed path. It is only filled during setRoots, where each
     * child's path is built from its parent's entry.
     */
    private Map<String, String> pathById = new HashMap<>();
    /**
     * Maps a parent id to the child ids registered through initObjectIdsAndPath.
     */
    private Map<String, List<String>> childrenIds = new HashMap<>();
    /**
     * Maps a copy-from id to its replacement parent id, as given to addNewParents.
     */
    private Map<String, Integer> newCopyFromId = new HashMap<>();
    private Set<String> inconsistency = new HashSet<>();
    private Set<String> duplicated = new HashSet<>();

    public TreeDomain(String profile) {
        this.profile = profile;
    }

    /**
     * A blank path or "/" returns a fresh root whose children are the root elements. Any other
     * path is resolved by that root's getDomain.
     */
    public DomainObject getObjectsByPath(String path) {
        if (isRootPath(path)) {
            return getRoot();
        }

        return getRoot().getDomain(path);
    }

    public DomainObjectType getType(String typeCode, String collectionCode) {
        return typesByCodes.get(fullTokenResolver(typeCode, collectionCode));
    }

    public static String fullTokenResolver(String typeCode, String elementCode) {
        return DomainTokenResolver
                .resolveFullToken(typeCode, elementCode);
    }

    public boolean isAnyRoot() {
        return !rootElements.isEmpty();
    }

    /**
     * Elements without a parent id are skipped. An element with a null id is listed under its
     * parent as an empty string, and registering the same element twice lists it twice.
     */
    public void initObjectIdsAndPath(final DomainObjectImpl domainObj) {
        if (domainObj.getParentId() == null) {
            return;
        }

        // Register the element among its parent's children
        final String parentId = domainObj.getParentId().toString();
        List<String> children = childrenIds.get(parentId);

        if (children == null) {
            children = new ArrayList<>();
        }

        children.add(Objects.isNull(domainObj.getId()) ? "" : domainObj.getId().toString());
        childrenIds.put(parentId, children);
    }

    /**
     * The order is required: paths are computed top-down before references are resolved, and the
     * temporary maps are cleared only at the end.
     */
    public void setRoots(List<DomainObjectImpl> roots, Map<String, DomainObjectTypeImpl> types, Map<String, List<ReferenceDto>> parentReference) {
        typesByCodes = getTypesByCode(types);
        rootElements = new ArrayList<>(roots);
        pathById.clear();
        cachedRegions.clear();

        // Parents are visited before their children, so each parent's path is already in pathById
        // when its child's path is built.
        updateElements(roots, null);
        processReferences(roots, parentReference, new HashSet<>());
        findRootType();

        clearTempElements();
    }

    public void addInconsistency(String element) {
        inconsistency.add(element);
    }

    public void addDuplicated(String element) {
        duplicated.add(element);
    }

    /**
     * Walks the tree depth-first. Each object whose id has an entry gets one resolved reference
     * per ReferenceDto. The processed set adds an id's references only once; a repeated id is
     * skipped together with its children.
     */
    private void processReferences(Collection<DomainObjectImpl> parents, Map<String, List<ReferenceDto>> parentReference, Set<Integer> processed) {
        for (DomainObjectImpl object : parents) {
            final String id = Integer.toString(object.getId());
            if (parentReference.containsKey(id)) {
                if (processed.contains(object.getId())) {
                    continue;
                }
                processed.add(object.getId());

                final List<ReferenceDto> paths = parentReference.get(id);
                for (ReferenceDto path : paths) {
                    final DomainObjectImpl reference = processReference(object, path);
                    object.addReference(reference, path.getParentCollectionCode());
                }
            }
            processReferences(object.getChildren(), parentReference, processed);
        }
    }

    /**
     * A path that matches nothing yields a placeholder instead of null, so addReference always
     * receives an object.
     */
    private DomainObjectImpl processReference(DomainObjectImpl obj, ReferenceDto path) {
        DomainObject referenced = findByRef(path, obj.getRegion());
        if (referenced == null) {
            referenced = createReference(obj.getId(), path);
        }

        return (DomainObjectImpl) referenced;
    }

    /**
     * A leading slash is dropped so that the first token names a root element. For example,
     * "/a[x]/b" splits into "a[x]" and "b".
     */
    private DomainObject findByRef(ReferenceDto ref, RegionCached regionCached) {
        String path = ref.getPath();
        path = path.startsWith(PATH_SEPARATOR) ? path.substring(1) : path;
        return find(path, regionCached);
    }

    /**
     * The first token must have the form collection[element]. Each later token descends one level,
     * and the walk stops at the first miss and returns null.
     */
    private DomainObject find(String path, RegionCached regionCached) {
        String[] tokens = path.split(PATH_SEPARATOR);
        String firstToken = tokens[0];
        String collectionCode = extractCollectionCode(firstToken);
        String elementCode = extractElementCode(firstToken);

        DomainObject obj = findRootElement(collectionCode, elementCode, regionCached);

        for (int i = 1; i < tokens.length && obj != null; i++) {
            obj = findChild(obj, tokens[i], regionCached);
        }

        return obj;
    }

    /**
     * A bracketed token selects an element by code within a collection. A bare token such as "b"
     * takes the first child in collection "b", or null if there is none.
     */
    private DomainObject findChild(DomainObject obj, String token, RegionCached regionCached) {
        if (token.contains(ELEMENT_PREFIX)) {
            String collectionCode = extractCollectionCode(token);
            String elementCode = extractElementCode(token);

            return findChildInCollection(obj, collectionCode, elementCode, regionCached);
        } else {
            List<DomainObject> children = obj.getChildren(token);
            return children.isEmpty() ? null : children.get(0);
        }
    }

    /**
     * Prefers an element with a matching collection and code whose region code and version number
     * equal the referrer's region. Otherwise it falls back to any element with the same collection
     * and code.
     */
    private DomainObject findRootElement(String collectionCode, String elementCode, RegionCached region) {
        return rootElements.stream()
                .filter(obj -> sameElement(obj, collectionCode, elementCode, region))
                .findFirst().orElse(rootElements.stream()
                        .filter(obj -> sameElement(obj, collectionCode, elementCode))
                        .findFirst().orElse(null));
    }

    private boolean sameElement(DomainObjectImpl obj, String collectionCode, String elementCode, RegionCached region) {
        return  sameElement(obj, collectionCode, elementCode) &&
                sameVersion(obj.getRegion(), region);
    }

    private boolean sameElement(DomainObjectImpl obj, String collectionCode, String elementCode) {
        return  collectionCode.equals(obj.getCollectionCodeOrNull()) &&
                elementCode.equals(obj.getCode());
    }

    /**
     * Two null regions count as the same, while a null region and a non-null region never do.
     */
    private boolean sameVersion(RegionCached r1, RegionCached r2) {
        if (r1 != null && r2 != null) {
            return Objects.equals(r1.getRegionCode(), r2.getRegionCode())
                    && Objects.equals(r1.getVersionNumber(), r2.getVersionNumber());
        } else {
            return r1 == r2;
        }
    }

    /**
     * The token must contain '['. The collection is the text before it, so "a[x]" gives "a".
     */
    private String extractCollectionCode(String token) {
        int bracketIx = token.indexOf('[');
        return token.substring(0, bracketIx);
    }

    /**
     * Takes the text between the first '[' and the last character, which is assumed to be ']', so
     * "a[x]" gives "x".
     */
    private String extractElementCode(String token) {
        int bracketIx = token.indexOf('[');
        return token.substring(bracketIx + 1, token.length() - 1);
    }

    /**
     * Uses the same preference as the root lookup: a same-region match first, then any element
     * with that code in the collection.
     */
    private DomainObject findChildInCollection(DomainObject obj, String collectionCode, String elementCode, RegionCached regionCached) {
        List<DomainObject> collection = obj.getChildren(collectionCode);
        return collection.stream()
                .filter(e -> elementCode.equals(e.getCode()) && sameVersion(e.getRegion(), regionCached))
                .findFirst().orElse(collection.stream()
                        .filter(e -> elementCode.equals(e.getCode()))
                        .findFirst().orElse(null));
    }

    /**
     * The placeholder gets a temporary id, MISSING_REF_CODE, the unresolved path and an empty
     * region. It sits in a collection type built from the reference's collection id and parent
     * collection code.
     */
    private DomainObject createReference(Integer parentId, ReferenceDto path) {
        DomainObjectTypeImpl collection = new DomainObjectTypeImpl(path.getCollectionId(), path.getParentCollectionCode(), "");
        DomainObjectImpl referenced = new DomainObjectImpl(DomainObjectImpl.getTmpId(), MISSING_REF_CODE, path.getPath(), "", collection, parentId, true);
        referenced.setRegion(new RegionCached());

        return referenced;
    }


    /**
     * The input keys are ignored. If several types share a full code, the last one iterated wins.
     */
    private Map<String, DomainObjectTypeImpl>  getTypesByCode(Map<String, DomainObjectTypeImpl> types) {
        Map<String, DomainObjectTypeImpl> result = new HashMap<>();

        for (Map.Entry<String, DomainObjectTypeImpl> type : types.entrySet()) {
            result.put(type.getValue().getFullCode(), type.getValue());
        }

        return result;
    }

    private void findRootType() {
        rootTypes.clear();
        for (Map.Entry<String, DomainObjectTypeImpl> typeByCode : typesByCodes.entrySet()) {
            if (typeByCode.getValue().isRootCollection()) {
                rootTypes.add(typeByCode.getValue());
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the registered list. An unknown parent id gives an
     * empty list.
     */
    public List<String> getChildrenIds(String parentId) {
        if (childrenIds.get(parentId) != null) {
            return new ArrayList<>(childrenIds.get(parentId));
        } else {
            return new ArrayList<>();
        }
    }

    private void updateElements(Collection<DomainObjectImpl> roots, DomainObjectImpl parent) {
        for (DomainObjectImpl obj : roots) {
            obj.setParent(parent);
            setFullPath(obj);
            cachedRegions.add(obj.getRegion());
            updateElements(obj.getChildren(), obj);
        }
    }

    /**
     * A root's path is "/" plus its full element code. A child appends its code to the parent's
     * path and adds a separator only when one is missing, so parent "/p" and code "c" give "/p/c".
     */
    private void setFullPath(DomainObjectImpl domainObj) {
        final String path;

        if (domainObj.getParentId() == null) {
            path = PATH_SEPARATOR + domainObj.getFullElementCode();
        } else {
            final StringBuilder parentPath = new StringBuilder(pathById.get(Integer.toString(domainObj.getParentId())));
            if (!StringUtils.endsWith(parentPath, PATH_SEPARATOR)) {
                parentPath.append(PATH_SEPARATOR);
            }
            path =  parentPath.append(domainObj.getFullElementCode()).toString();
        }

        domainObj.setPath(path);
        // The path is stored under the id used to select children, and also under the plain id
        // when the two differ, so a child whose parent id names either one finds it.
        pathById.put(Integer.toString(domainObj.getIdToSelectChildren()), path);
        if (!domainObj.getIdToSelectChildren().equals(domainObj.getId())) {
            pathById.put(Integer.toString(domainObj.getId()), path);
        }
    }

    private void clearTempElements() {
        childrenIds.clear();
        pathById.clear();
        newCopyFromId.clear();
    }

    public boolean isRootPath(String path) {
        return StringUtils.isBlank(path) || path.equals(PATH_SEPARATOR);
    }

    /**
     * A new synthetic root is built on every call, sharing the current rootElements list.
     */
    private DomainObject getRoot() {
        DomainObjectImpl rootObject = new DomainObjectImpl();
        rootObject.setChildren(rootElements);
        return rootObject;
    }

    public boolean isValid() {
        return inconsistency.isEmpty() && duplicated.isEmpty();
    }

    public boolean isChangeCopyFrom(Integer copyFrom) {
        return copyFrom != null && newCopyFromId.containsKey(Integer.toString(copyFrom));
    }

    /**
     * Call only when isChangeCopyFrom is true for the same id, because an absent key gives null
     * and unboxing it throws.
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
}
