/*
 * A domain object is a node in a tree that holds its own attributes, tags and children, and
 * resolves slash-separated paths down through those children. Each child is indexed four ways: by
 * full token, by collection code then element code, by collection code as a sorted set, and by id
 * when it is a real child. setChildren, addChild, reload and addChildren fill these indexes.
 * addReference files a child under another collection code and records it in two reference maps,
 * and removeChild undoes both kinds of entry. Children sets are ordered by id through compareTo,
 * so every child must carry a non-null id.
 */
package pl.dormezo.hyperon.runtime.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.utils.hash.HashUtils;

/**
 * Implementation of domain object.
 *
 * @see HyperonDomainObject
 * @see HyperonDomainAttribute
 */
public class HyperonDomainObjectImpl implements HyperonDomainObject, Comparable<HyperonDomainObjectImpl> {

    private static final Logger log = LoggerFactory.getLogger(HyperonDomainObjectImpl.class);
    /**
     * Shared by all instances and changed only by getTmpId, so each call moves it on for the whole
     * process.
     */
    private static int tmpId = 200;

    private final Integer id;
    private Integer parentId;
    private final String code;
    private final String name;
    private final String description;
    private final HyperonDomainObjectTypeImpl collection;
    /**
     * Left null until setDynamicAttributes is called; getDynamicAttributes turns null into an
     * empty list.
     */
    private List<HyperonDomainAttribute> dynamicAttributes;
    private Set<HyperonDomainObjectImpl> children = new TreeSet<>();
    /**
     * attributes and attrMap are kept in step by setAttributes; getAttribute reads only the map.
     */
    private List<HyperonDomainAttribute> attributes = Collections.emptyList();
    private Map<String, HyperonDomainAttribute> attrMap = Collections.emptyMap();
    private RegionCached region;
    private String path;
    /**
     * Set only through setParent and independent of parentId; getParent throws while it is null.
     */
    private HyperonDomainObjectImpl parent;
    private Integer idToSelectChildren;
    private Integer sessionId;
    private boolean head;
    private List<Tag> tags = new ArrayList<>();
    private Integer copyFrom;

    /**
     * Holds ids of children added through addChild only, never those added by addReference, so
     * getNotRefChildren can tell the two apart.
     */
    private Set<Integer> realChildrenIds = new TreeSet<>();

    /** Identifiers of all added references, grouped by the collection code they were added to. */
    private Map<String, List<Integer>> referencesInCollections = new HashMap<>();

    /**
     * The map containing all collection codes of references in collections.<br/>
     * Map structure:
     * <ul>
     *     <li> key: element id (reference id)</li>
     *     <li> value: collection code</li>
     * </ul>
     */
    private Map<Integer, String> collectionCodeByReferenceId = new HashMap<>();

    /**
     * Map containing domain objects by full token resolvers.<br/>
     * Map structure:
     * <ul>
     *     <li>key: full token (collection code with element code)</li>
     *     <li>value: HyperonDomainObjectImpl</li>
     * </ul>
     */
    private Map<String, HyperonDomainObject> childrenByToken = new HashMap<>();

    /**
     * Double map containing domain objects by collection code and element code.<br/>
     * Map structure:
     * <ul>
     *     <li>key: collection code (without elementCode)</li>
     *     <li>value: map of domain elements by element code</li>
     * </ul>
     */
    private Map<String, Map<String, HyperonDomainObject>> childrenCascadeMap = new HashMap<>();

    /**
     * Map containing domain objects by collection code.<br/>
     * Map structure:
     * <ul>
     *     <li>key: collection code (without elementCode)</li>
     *     <li>value: Set of domain objects</li>
     * </ul>
     */
    private Map<String, Set<HyperonDomainObject>> childrenByCollection = new HashMap<>();

    /**
     * Creates an empty domain object without id and type.
     */
    public HyperonDomainObjectImpl() {
        // Empty strings rather than null keep hashCode, which calls code.hashCode(), from failing
        // on this object.
        this.id = null;
        this.code = "";
        this.name = "";
        this.description = "";
        this.collection = null;
        parentId = null;
    }

    /**
     * Standard constructor using fields.
     *
     * @param id
     *            domain object unique id
     * @param code
     *            domain object code
     * @param name
     *            domain object name
     * @param description
     *            domain object description
     * @param collection
     *            domain object type
     * @param parentId
     *            id of the parent object
     * @param head
     *            whether the object is a head object
     */
    public HyperonDomainObjectImpl(Integer id, String code, String name,
                                   String description, HyperonDomainObjectTypeImpl collection, Integer parentId, boolean head) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.collection = collection;
        this.parentId = parentId;
        this.head = head;
    }

    @Override
    public HyperonDomainObject getDomain(String objectPath) {
        if (log.isTraceEnabled()) {
            log.trace("getDomain({}) in object {}", objectPath, this);
        }
        // A null, blank or "/" path resolves to this object itself.
        if (isRootPath(objectPath)) {
            return this;
        } else {
            return processByPath(objectPath);
        }
    }

    private HyperonDomainObject processByPath(String objectPath) {
        // One leading slash is stripped, so "/a[x]/b" gives the tokens "a[x]" and "b".
        String pathToProcess = objectPath.startsWith("/") ? objectPath.substring(1) : objectPath;
        String[] tokens = pathToProcess.split("/");
        if (tokens.length == 1) {
            return getDomainByTokenOrCollection(tokens[0]);
        } else {
            // An intermediate token must match a childrenByToken key exactly; the collection-only
            // and bracket-parsing lookups apply to the last token alone.
            HyperonDomainObject child = childrenByToken.get(tokens[0]);
            if (child == null) {
                return null;
            }
            // The substring starts at the first '/', so the rest keeps its leading slash, and the
            // recursive call strips it: "a[x]/b/c" passes "/b/c", which becomes "b/c".
            return ((HyperonDomainObjectImpl) child).processByPath(pathToProcess.substring(pathToProcess.indexOf('/')));
        }
    }

    private HyperonDomainObject getDomainByTokenOrCollection(String token) {
        // A bracketed token first tries an exact full-token key, then falls back to splitting it:
        // "coll[el]" gives collection "coll" and element "el", with the last character dropped as
        // the closing bracket. The fallback also finds references filed under another collection
        // code, which the token map keys under their own collection code.
        if (token.contains("[")) {
            HyperonDomainObject child = childrenByToken.get(token);
            if (child != null) {
                return child;
            }
            int bracketIx = token.indexOf('[');
            String collName = token.substring(0, bracketIx);
            String elementCode = token.substring(bracketIx + 1, token.length() - 1);

            Set<HyperonDomainObject> collectionElements = childrenByCollection.get(collName);
            if (collectionElements != null) {
                for (HyperonDomainObject e : collectionElements) {
                    if (e.getCode().equals(elementCode)) {
                        return e;
                    }
                }
            }
        } else {
            // Without a bracket the token is taken as a collection code, and the child with the
            // lowest id in that collection is returned, or null when there is none.
            List<HyperonDomainObject> tmpChildren = getChildren(token);
            if (!tmpChildren.isEmpty()) {
                return tmpChildren.get(0);
            }
        }
        return null;
    }

    @Override
    public HyperonDomainObjectType getTypeCollection() {
        return collection;
    }

    @Override
    public List<Tag> getTagList() {
        return this.tags;
    }

    @Override
    public String getDigest() {
        // Code, type code, the joined attribute digests, and the region code and version when a
        // region is set, all go to HashUtils.sha1 in this order. Changing the order or the list
        // changes every digest.
        List<String> digestElements = new ArrayList<>();
        digestElements.add(code);
        digestElements.add(getTypeCode());
        String attributeDigests = getConcatenatedAttributesDigest();
        digestElements.add(attributeDigests);
        if (region != null) {
            digestElements.add(region.getRegionCode());
            digestElements.add(region.getVersionNumber());
        }
        return HashUtils.sha1(digestElements.toArray(new String[0]));
    }

    private String getConcatenatedAttributesDigest() {
        // Attributes whose digest is null are skipped rather than joined as "null".
        return getAttributes().stream()
                .map(HyperonDomainAttribute::getDigest)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(","));
    }

    /**
     * @return list of tag names
     */
    public List<String> getTagsName() {
        return tags.stream().map(Tag::getName).collect(Collectors.toList());
    }

    /**
     * Replaces all tags with the given ones; a null list leaves the tags unchanged.
     *
     * @param tagList new tags
     */
    public void addAllTags(List<Tag> tagList) {
        // A null list leaves the tags as they are, while an empty list clears them.
        if (tagList != null) {
            this.tags.clear();
            tags.addAll(tagList);
        }
    }

    @Override
    public boolean isRoot() {
        // An object whose path was never set counts as a root.
        return path == null || isRootPath(path);
    }

    @Override
    public boolean isAttrDefined(String code) {
        // Checks the type's attribute definitions, not attrMap, so an attribute can be defined
        // here but have no value set, and isAttrSet can disagree.
        HyperonDomainObjectType type = getTypeCollection();
        HyperonAttributeDefinition attrDef = null;
        if (type != null) {
            attrDef = type.getAttributeDefinition(code);
        }

        return attrDef != null;
    }

    @Override
    public boolean isLocalAttr(String code) {
        // Scans the dynamic attributes only; attributes in attrMap do not count as local.
        return getDynamicAttribute(code) != null;
    }

    @Override
    public HyperonDomainAttribute getAttr(String code) {
        return getAttribute(code);
    }

    @Override
    public String getAttrString(String code, HyperonContext ctx) {
        // getAttribute returns null for an unknown code, so this and the typed getters below throw
        // NullPointerException when the code is not in attrMap.
        return getAttribute(code).getString(ctx);
    }

    @Override
    public BigDecimal getAttrDecimal(String code, HyperonContext ctx) {
        return getAttribute(code).getDecimal(ctx);
    }

    @Override
    public double getAttrNumber(String code, HyperonContext ctx) {
        return getAttribute(code).getNumber(ctx);
    }

    @Override
    public Integer getAttrInteger(String code, HyperonContext ctx) {
        return getAttribute(code).getInteger(ctx);
    }

    @Override
    public Date getAttrDate(String code, HyperonContext ctx) {
        return getAttribute(code).getDate(ctx);
    }

    @Override
    public boolean getAttrBoolean(String code, HyperonContext ctx) {
        return getAttribute(code).booleanValue(ctx);
    }

    @Override
    public String getTypeName() {
        return collection == null ? "" : collection.getTypeName();
    }

    @Override
    public String getTypeCode() {
        return collection == null ? "" : collection.getTypeCode();
    }

    @Override
    public HyperonDomainAttribute getAttribute(String code) {
        return attrMap.get(code);
    }

    @Override
    public HyperonDomainAttribute getDynamicAttribute(String code) {
        // Linear scan; when two dynamic attributes share a code, the first in list order wins.
        for (HyperonDomainAttribute attr : getDynamicAttributes()) {
            if (attr.getCode().equals(code)) {
                return attr;
            }
        }
        return null;
    }

    @Override
    public Optional<HyperonDomainAttribute> getFromAllAttributes(String code) {
        // An attribute in attrMap takes precedence over a dynamic attribute with the same code.
        HyperonDomainAttribute attribute = getAttribute(code);
        if (attribute == null) {
            attribute = getDynamicAttribute(code);
        }
        return Optional.ofNullable(attribute);
    }

    @Override
    public List<HyperonDomainAttribute> getDynamicAttributes() {
        if (dynamicAttributes == null) {
            return Collections.emptyList();
        }

        // Read-only view of the stored list, which setDynamicAttributes keeps as given, so later
        // changes made through the caller's list show here.
        return Collections.unmodifiableList(dynamicAttributes);
    }

    @Override
    public HyperonDomainObject getChild(String propCode, String code) {

        // With an element code the lookup goes through childrenCascadeMap. Without one: a single
        // child is returned; several children throw when the first child's collection is multiple
        // and give null otherwise; no children gives null.
        if (code != null) {
            return getChildFromMap(propCode, code);
        } else {
            List<HyperonDomainObject> propChildren = getChildren(propCode);
            if (propChildren.size() == 1) {
                return propChildren.get(0);
            } else if (!propChildren.isEmpty() &&
                    ((HyperonDomainObjectImpl) propChildren.get(0)).collection.isMultiple()) {
                throw new HyperonRuntimeException(String.format("To get element from collection you have to provide elementCode: %s[null]", propCode));
            }
        }

        return null;
    }

    private HyperonDomainObject getChildFromMap(String key1, String key2) {
        Map<String, HyperonDomainObject> sub = this.childrenCascadeMap.get(key1);
        return sub != null ? sub.get(key2) : null;
    }

    @Override
    public List<HyperonDomainObject> getChildren(String propCode) {
        List<HyperonDomainObject> children;
        // The copy fixes the children in ascending id order and stays unchanged if the set is
        // changed later.
        Set<HyperonDomainObject> childrenTmp = childrenByCollection.get(propCode);
        if (childrenTmp == null) {
            children = Collections.emptyList();
        } else {
            children = new ArrayList<>(childrenTmp);
        }
        return Collections.unmodifiableList(children);
    }

    @Override
    public HyperonDomainObjectImpl getParent() {
        // The top of the tree has no parent, so callers should check hasParent first.
        if (parent == null) {
            throw new HyperonRuntimeException("Parent not set - first element in the tree");
        }
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public HyperonDomainAttribute getAttribute(String path, String attributeCode) {
        // Returns null when the path does not resolve; otherwise the target's getAttribute may
        // still return null for an unknown code.
        HyperonDomainObject object = getDomain(path);
        if (object == null) {
            return null;
        }

        return object.getAttribute(attributeCode);
    }

    @Override
    public ParamValue getAttributeValue(String path, String attributeCode, ParamContext ctx, Object... args) {
        // A null context returns null before any path lookup is done.
        if (ctx == null) {
            return null;
        }

        HyperonDomainAttribute attribute = getAttribute(path, attributeCode);
        if (attribute == null) {
            return null;
        }
        return attribute.getValue(ctx, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCallPath() {
        return this.getFullPath();
    }

    public void setChildren(List<HyperonDomainObjectImpl> children) {
        // Replaces the children set, but the index maps and realChildrenIds are only added to, so
        // entries for earlier children stay in them.
        this.children = new TreeSet<>(children);
        for (HyperonDomainObjectImpl child : children) {
            addChild(child);
        }
    }

    private void addChild(HyperonDomainObjectImpl child) {
        // The token key uses the child's own collection code, the same key that removeChild later
        // removes.
        childrenByToken.put(TreeDomain.fullTokenResolver(
                child.getCollection().getCode(), child.getCode()), child);
        childCascadePut(child);
        addChildToCollectionMap(child.getCollection().getCode(), child);
        realChildrenIds.add(child.getId());

    }

    private void childCascadePut(HyperonDomainObjectImpl child) {
        childCascadePut(child, child.getCollection().getCode());
    }

    /**
     * For references the outer key is the collection code the reference was filed under, which may
     * differ from the child's own collection code.
     */
    private void childCascadePut(HyperonDomainObjectImpl child, String referenceInCollectionCode) {
        String k2 = child.getCode();
        Map<String, HyperonDomainObject> submap = childrenCascadeMap
                .computeIfAbsent(referenceInCollectionCode, k -> new HashMap<>());
        submap.put(k2, child);
    }

    private void childCascadeRemove(String k1, String k2) {
        // A missing collection code is ignored, so removing something that is not there does
        // nothing.
        Map<String, HyperonDomainObject> submap = this.childrenCascadeMap.get(k1);
        if (submap != null) {
            submap.remove(k2);
        }
    }

    private void addChildToCollectionMap(String collCode, HyperonDomainObject child) {
        // The TreeSet orders and deduplicates by compareTo, so two objects with the same id count
        // once even when their codes differ.
        Set<HyperonDomainObject> elements = childrenByCollection
                .computeIfAbsent(collCode, k -> new TreeSet<>());
        elements.add(child);
    }

    public void setAttributes(List<HyperonDomainAttribute> attributes) {
        // Null becomes an empty list. When codes repeat, the later attribute replaces the earlier
        // one in attrMap, but both stay in the attributes list.
        this.attributes = Collections.unmodifiableList(notnull(attributes));
        this.attrMap = new HashMap<>(this.attributes.size() * 2);
        for (HyperonDomainAttribute attr : this.attributes) {
            this.attrMap.put(attr.getCode(), attr);
        }
    }

    private List<HyperonDomainAttribute> notnull(List<HyperonDomainAttribute> list) {
        if (list != null) {
            return list;
        }
        return Collections.emptyList();
    }

    public String getFullElementCode() {
        // Null for an object without a type, as with the no-argument constructor.
        return Objects.isNull(collection) ? null : DomainTokenResolver.resolveFullToken(collection.getCode(), code);
    }

    /**
     * Override of standard toString() function.
     *
     * @return string representing object
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HyperonDomainObject[#");
        builder.append(id);
        builder.append(" code=");
        builder.append(code);
        builder.append(", name=");
        builder.append(name);
        builder.append(", typeId=");
        builder.append(collection == null ? "null" : collection.getId());
        builder.append(", parentId=");
        builder.append(parentId);
        builder.append(", path=");
        builder.append(path);
        // copyFrom is printed only when it is positive; null, zero and negative values are left
        // out.
        if (copyFrom != null && copyFrom > 0) {
            builder.append(", copyFrom=");
            builder.append(copyFrom);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Built from code and collection code only, matching equals; the TreeSets, however,
        // compare by id.
        int result = 17;
        result = 31 * result + code.hashCode();
        if (Objects.nonNull(collection)) {
            result = 31 * result + Objects.hashCode(collection.getCode());
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HyperonDomainObjectImpl other = (HyperonDomainObjectImpl) obj;
        final EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(code, other.code);
        // The collection code is compared only when this object has a collection. Without one,
        // equality rests on code alone, even when the other object has a collection.
        if (Objects.nonNull(collection)) {
            equalsBuilder.append(collection.getCode(), other.collection == null ? null : other.collection.getCode());
        }
        return equalsBuilder.isEquals();
    }

    private boolean isRootPath(String objectPath) {
        // Accepts null, empty and whitespace-only strings, and a single "/".
        return StringUtils.isBlank(objectPath) || objectPath.equals("/");
    }

    public HyperonDomainObjectType getCollection() {
        return getTypeCollection();
    }

    public void addReference(HyperonDomainObjectImpl referenced, String referenceInCollectionCode) {
        // A referenced object whose code is "!!" is ignored and not added anywhere.
        if ("!!".equals(referenced.getCode())) {
            return;
        }
        // The referenced object joins children, but not realChildrenIds, so getNotRefChildren
        // leaves it out.
        this.children.add(referenced);
        // The token key uses the referenced object's own collection code, while the cascade and
        // collection maps use referenceInCollectionCode.
        this.childrenByToken.put(TreeDomain.fullTokenResolver(
                referenced.getCollection().getCode(), referenced.getCode()), referenced);
        childCascadePut(referenced, referenceInCollectionCode);
        addChildToCollectionMap(referenceInCollectionCode, referenced);

        // One id list per collection code; adding the same object twice puts its id in the list
        // twice.
        List<Integer> ids = referencesInCollections.get(referenceInCollectionCode);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        ids.add(referenced.id);
        referencesInCollections.put(referenceInCollectionCode, ids);

        // Every id in the list is mapped to this code again. An id added under two collection
        // codes keeps the code it was added under most recently.
        for (Integer referenceId : ids) {
            collectionCodeByReferenceId.put(referenceId, referenceInCollectionCode);
        }
    }

    public String getTypeNature() {
        return Objects.isNull(collection) ? null : collection.getTypeNature();
    }

    public String getCollectionType() {
        return Objects.isNull(collection) ? null : collection.getTypeCode();
    }

    public boolean isRealChild(Integer id) {
        return realChildrenIds.contains(id);
    }

    public boolean isReferenceInCollection(String collectionCode, Integer id) {
        // False when nothing was ever filed under collectionCode.
        return this.referencesInCollections.get(collectionCode) != null
                && this.referencesInCollections.get(collectionCode).contains(id);
    }

    public Optional<String> getReferenceCollectionCode(Integer referenceId) {
        return Optional.ofNullable(this.collectionCodeByReferenceId.get(referenceId));
    }

    @Override
    public int compareTo(HyperonDomainObjectImpl o) {
        // Orders by id, so comparing with or adding an object whose id is null throws
        // NullPointerException.
        return this.getId().compareTo(o.getId());
    }

    public static Integer getTmpId() {
        // Increment, then negate: the first call returns -201, the next -202, so results are
        // always negative and never repeat within one run.
        tmpId++;
        return tmpId * -1;
    }

    @Override
    public boolean isAttrSet(String code) {
        HyperonDomainAttribute attr = getAttribute(code);
        // A present attribute whose raw value is null, empty or whitespace counts as not set.
        return attr != null && StringUtils.isNotBlank(attr.getRawValue());
    }

    public void removeChild(HyperonDomainObjectImpl child) {
        // When the child was filed as a reference under another collection code, those entries are
        // removed first; its own collection code entries are removed after that in every case.
        String collectionCode = child.getCollection().getCode();
        String referenceCode = this.collectionCodeByReferenceId.get(child.getId());
        if (referenceCode != null && !referenceCode.equals(collectionCode)) {
            if (this.childrenByCollection.containsKey(referenceCode)) {
                // TreeSet removal matches by id through compareTo, not by equals.
                this.childrenByCollection.get(referenceCode).remove(child);
            }
            childCascadeRemove(referenceCode, child.getCode());
            if (this.referencesInCollections.get(referenceCode) != null) {
                // The Integer argument selects List.remove(Object), so the first matching id is
                // removed rather than an element at that index.
                this.referencesInCollections.get(referenceCode).remove(child.getId());
            }
            this.collectionCodeByReferenceId.remove(child.getId());
        }
        if (this.childrenByCollection.containsKey(collectionCode)) {
            this.childrenByCollection.get(collectionCode).remove(child);
        }
        // Uses DomainTokenResolver here, while addChild and addReference build the key with
        // TreeDomain.fullTokenResolver; removal depends on both giving the same key.
        String elementCode = DomainTokenResolver.resolveFullToken(collectionCode, child.getCode());
        this.childrenByToken.remove(elementCode);
        childCascadeRemove(collectionCode, child.getCode());
        this.realChildrenIds.remove(child.getId());

        // Covers references filed under the child's own collection code, which the branch above
        // skips.
        if (this.referencesInCollections.get(collectionCode) != null) {
            this.referencesInCollections.get(collectionCode).remove(child.getId());
            this.collectionCodeByReferenceId.remove(child.getId());
        }

        this.children.remove(child);

    }

    public void reload(HyperonDomainObject child) {
        // Indexes the object as a real child. The TreeSet add does nothing when a child with the
        // same id is already present, but the index maps are overwritten with this instance.
        addChild((HyperonDomainObjectImpl) child);
        this.children.add((HyperonDomainObjectImpl) child);
    }

    public List<HyperonDomainObjectImpl> getNotRefChildren() {
        List<HyperonDomainObjectImpl> realChildren = new ArrayList<>();
        // Keeps the ascending id order of the children set.
        for (HyperonDomainObjectImpl child : this.children) {
            if (this.realChildrenIds.contains(child.getId())) {
                realChildren.add(child);
            }
        }
        return realChildren;
    }

    public void addChildren(List<HyperonDomainObjectImpl> children) {
        for (HyperonDomainObjectImpl child : children) {
            reload(child);
        }
    }

    public String getFullPath() {
        String normalizedPath = normalizePath();

        // The last path segment is replaced by the full token. Path "/a/b/" becomes "/a/b", then
        // "/a" + "/" + token. A null path gives "/" + token, and a path with no slash, such as
        // "abc", stays whole and gives "abc/" + token.
        return Objects.isNull(collection) ? null : StringUtils.substringBeforeLast(normalizedPath, "/") + "/"
                + DomainTokenResolver.resolveFullToken(collection.getCode(), code);
    }

    private String normalizePath() {
        String normalizedPath = getPath() == null ? "" : getPath();
        // Removes only one trailing slash, so "/a//" becomes "/a/".
        if (normalizedPath.endsWith("/")) {
            normalizedPath = StringUtils.substringBeforeLast(normalizedPath, "/");
        }
        return normalizedPath;
    }

    public void addTag(Tag tag) {
        this.tags.add(tag);
    }

    public String getCollectionCodeOrNull() {
        return collection != null ? collection.getCode() : null;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public Integer getParentId() {
        return this.parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getName() {
        return this.name;
    }


    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDynamicAttributes(List<HyperonDomainAttribute> dynamicAttributes) {
        // Stored as given, not copied; getDynamicAttributes only wraps it.
        this.dynamicAttributes = dynamicAttributes;
    }

    public Set<HyperonDomainObjectImpl> getChildren() {
        // Returns the live set; changes through it bypass the index maps and realChildrenIds.
        return this.children;
    }

    @Override
    public List<HyperonDomainAttribute> getAttributes() {
        return this.attributes;
    }

    @Override
    public RegionCached getRegion() {
        return this.region;
    }

    public void setRegion(RegionCached region) {
        this.region = region;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setParent(HyperonDomainObjectImpl parent) {
        this.parent = parent;
    }

    public Integer getIdToSelectChildren() {
        return this.idToSelectChildren;
    }

    public void setIdToSelectChildren(Integer idToSelectChildren) {
        this.idToSelectChildren = idToSelectChildren;
    }

    public Integer getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isHead() {
        return this.head;
    }

    public Integer getCopyFrom() {
        return this.copyFrom;
    }

    public void setCopyFrom(Integer copyFrom) {
        this.copyFrom = copyFrom;
    }

    public Map<String, List<Integer>> getReferencesInCollections() {
        // Live map; changes made through it do not update collectionCodeByReferenceId.
        return referencesInCollections;
    }

    public Map<String, Set<HyperonDomainObject>> getChildrenByCollection() {
        // Live map; changes through it leave childrenByToken and childrenCascadeMap unchanged, so
        // lookups can go out of step.
        return childrenByCollection;
    }

}
