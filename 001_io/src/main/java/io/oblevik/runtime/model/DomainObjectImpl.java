/*
 * A node of a domain object tree that holds its code, name, type, attributes and tags, and keeps
 * several indexes over its children for lookup by path. Real children come in through setChildren,
 * addChildren or reload and are recorded in realChildrenIds. References come in through
 * addReference and are filed under a reference collection code in referencesInCollections and
 * collectionCodeByReferenceId. removeChild takes a child out of every index. getDomain splits a
 * slash path and walks childrenByToken one level at a time. The getAttr accessors read attrMap,
 * which setAttributes rebuilds. Equality and hash use the code and type code, while ordering uses
 * the id, so the TreeSets here keep their elements in id order.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

@Slf4j
public class DomainObjectImpl implements DomainObject, Comparable<DomainObjectImpl> {
    /**
     * Counter shared by all instances for temporary ids; getTmpId raises it before negating, so
     * the first call returns -201.
     */
    private static int tmpId = 200;

    @Getter
    private final Integer id;

    @Getter
    @Setter
    private Integer parentId;

    @Getter
    private final String code;

    @Getter
    private final String name;

    @Getter
    private final String description;

    /**
     * Type of this object; null only after the no-argument constructor, and the type-based getters
     * check for null before reading it.
     */
    private final DomainObjectTypeImpl collection;

    /**
     * May stay null; getDynamicAttributes then returns an empty list.
     */
    @Setter
    private List<DomainAttribute> dynamicAttributes;

    /**
     * Ordered by compareTo, that is by id, and holds both real children and references.
     */
    @Getter
    private Set<DomainObjectImpl> children = new TreeSet<>();

    @Getter
    private List<DomainAttribute> attributes = Collections.emptyList();
    /**
     * Keyed by attribute code and rebuilt by setAttributes; if two attributes share a code, the
     * later one in the list wins.
     */
    private Map<String, DomainAttribute> attrMap = Collections.emptyMap();

    @Getter
    @Setter
    private RegionCached region;

    @Getter
    @Setter
    private String path;

    @Setter
    private DomainObjectImpl parent;

    @Getter
    @Setter
    private Integer idToSelectChildren;

    @Getter
    @Setter
    private Integer sessionId;

    @Getter
    private boolean head;

    private final List<Tag> tags = new ArrayList<>();

    @Getter
    @Setter
    private Integer copyFrom;

    // ids of real children only, references are not included
    private final Set<Integer> realChildrenIds = new HashSet<>();

    /**
     * Reference collection code to the ids added under it by addReference, in the order they were
     * added.
     */
    @Getter
    private final Map<String, List<Integer>> referencesInCollections = new HashMap<>();
    /**
     * Reverse of referencesInCollections; an id filed again under another code keeps only the last
     * code.
     */
    private final Map<Integer, String> collectionCodeByReferenceId = new HashMap<>();

    /**
     * Keyed by the full token built from a child's collection code and its code; each intermediate
     * step of a path walk goes only through this map.
     */
    private final Map<String, DomainObject> childrenByToken = new HashMap<>();

    /**
     * Two levels, collection code then element code; getChild reads it when an element code is
     * given, and references are filed here under their reference collection code.
     */
    private final Map<String, Map<String, DomainObject>> childrenCascadeMap = new HashMap<>();

    // not only real children
    @Getter
    private final Map<String, Set<DomainObject>> childrenByCollection = new HashMap<>();

    /**
     * Empty strings keep hashCode, equals and toString usable, and the null type makes getTypeCode
     * return an empty string.
     */
    public DomainObjectImpl() {
        this.id = null;
        this.code = "";
        this.name = "";
        this.description = "";
        this.collection = null;
        this.parentId = null;
    }

    /**
     * Children and attributes stay empty until setChildren and setAttributes are called.
     */
    public DomainObjectImpl(Integer id, String code, String name, String description, DomainObjectTypeImpl type, Integer parentId, boolean head) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.collection = type;
        this.parentId = parentId;
        this.head = head;
    }

    /* ********************* micro language support *************************** */
    /**
     * Get domain object by path relative to this object.
     * When not found return null.
     *
     * @param objectPath relative path to object from object call
     * @return domain object for provided path
     */
    @Override
    public DomainObject getDomain(String objectPath) {
        if (log.isTraceEnabled()) {
            log.trace("getDomain({}) in object {}", objectPath, this);
        }
        // A null, blank or "/" path resolves to this object.
        if (isRootPath(objectPath)) {
            return this;
        }
        return processByPath(objectPath);
    }

    private DomainObject processByPath(final String objectPath) {
        // remove first slash for root access
        String pathToProcess = objectPath.startsWith("/") ? objectPath.substring(1) : objectPath;
        // For example "/a[x]/b" becomes "a[x]/b" and splits into the tokens "a[x]" and "b".
        String[] tokens = pathToProcess.split("/");
        if (tokens.length == 1) {
            return getDomainByTokenOrCollection(tokens[0]);
        }
        // Intermediate tokens must match a full token exactly; the bracket scan and the
        // first-of-collection fallback apply only to the last token.
        DomainObject child = childrenByToken.get(tokens[0]);
        if (child == null) {
            return null;
        }

        // The remaining path still starts with a slash, for example "/b", which the recursive call
        // strips; the recursion stops when one token is left.
        return ((DomainObjectImpl)child).processByPath(pathToProcess.substring(pathToProcess.indexOf('/')));
    }

    private DomainObject getDomainByTokenOrCollection(String token) {
        // A bracketed token is tried first as an exact full token, then by scanning the named
        // collection for a matching element code.
        if (token.contains("[")) {
            DomainObject child = childrenByToken.get(token);
            if (null != child) {
                return child;
            }

            int bracketIx = token.indexOf('[');
            String collName = token.substring(0, bracketIx);
            // The element code is the text between the first "[" and the last character, so
            // "items[A1]" gives the collection "items" and the element "A1".
            String elementCode = token.substring(bracketIx + 1, token.length() - 1);
            Set<DomainObject> collectionElements = childrenByCollection.get(collName);
            if (collectionElements != null) {
                for (DomainObject e : collectionElements) {
                    if (e.getCode().equals(elementCode)) {
                        return e;
                    }
                }
            }
        } else { // is collection
            // A plain token names a collection and yields its first child in id order, or null
            // when it has none.
            List<DomainObject> tmpChildren = getChildren(token);
            if (!tmpChildren.isEmpty()) {
                return tmpChildren.get(0);
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public DomainObjectType getTypeCollection() {
        return collection;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public List<Tag> getTagList() {
        return tags;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public String getDigest() {
        // Code, type code, the joined attribute digests and, when a region is set, its code and
        // version are passed in this order to HashUtils.sha1.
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
        // Attributes with a null digest are dropped, and the rest are joined with commas in list
        // order.
        return getAttributes().stream()
                .map(DomainAttribute::getDigest)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(","));
    }

    public List<String> getTagsName() {
        return tags.stream().map(Tag::getName).collect(Collectors.toList());
    }

    /**
     * A null list leaves the tags unchanged; any other list replaces them.
     */
    public void addAllTags(List<Tag> tagList) {
        if (tagList != null) {
            tags.clear();
            tags.addAll(tagList);
        }
    }

    @Override
    public boolean isRoot() {
        // A null, blank or "/" path counts as root.
        return path == null || isRootPath(path);
    }

    /* ********************* access attributes *************************** */

    @Override
    public boolean isAttrDefined(String code) {
        // Asks whether the type defines the attribute, not whether this object has a value for it;
        // with no type the answer is false.
        DomainObjectType type = getTypeCollection();
        AttributeDefinition attrDef = null;
        if (type != null) {
            attrDef = type.getAttributeDefinition(code);
        }
        return attrDef != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocalAttr(String code) {
        // Looks only at dynamic attributes, never at those set by setAttributes.
        return getDynamicAttribute(code) != null;
    }

    @Override
    public DomainAttribute getAttr(String code) {
        return this.getAttribute(code);
    }

    @Override
    public String getAttrString(String code, OblevikContext ctx) {
        // These typed getters need a code that is present in attrMap; for any other code
        // getAttribute returns null and the call on it throws.
        return getAttribute(code).getString(ctx);
    }

    @Override
    public BigDecimal getAttrDecimal(String code, OblevikContext ctx) {
        return getAttribute(code).getDecimal(ctx);
    }

    @Override
    public double getAttrNumber(String code, OblevikContext ctx) {
        return getAttribute(code).getNumber(ctx);
    }

    @Override
    public Integer getAttrInteger(String code, OblevikContext ctx) {
        return getAttribute(code).getInteger(ctx);
    }

    @Override
    public Date getAttrDate(String code, OblevikContext ctx) {
        return getAttribute(code).getDate(ctx);
    }

    @Override
    public boolean getAttrBoolean(String code, OblevikContext ctx) {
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

    /**
     * {@inheritDoc}
     * */
    @Override
    public DomainAttribute getAttribute(String code) {
        // Finds only attributes given to setAttributes; dynamic attributes are found through
        // getDynamicAttribute.
        return attrMap.get(code);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public DomainAttribute getDynamicAttribute(String code) {
        // Linear scan in which the first attribute with the given code wins.
        for (DomainAttribute attr : getDynamicAttributes()) {
            if (attr.getCode().equals(code)) {
                return attr;
            }
        }
        return null;
    }

    @Override
    public Optional<DomainAttribute> getFromAllAttributes(String code) {
        // An attribute from attrMap takes precedence over a dynamic attribute with the same code.
        DomainAttribute attribute = this.getAttribute(code);
        if (attribute == null) {
            attribute = this.getDynamicAttribute(code);
        }
        return Optional.ofNullable(attribute);
    }

    @Override
    public List<DomainAttribute> getDynamicAttributes() {
        if (dynamicAttributes == null) {
            return Collections.emptyList();
        }

        // Returns a read-only view, so callers cannot change the list through it.
        return Collections.unmodifiableList(dynamicAttributes);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public DomainObject getChild(final String propCode, final String code) {
        // With an element code the lookup goes through the cascade map, which also holds
        // references under their reference collection code.
        if (code != null) {
            return getChildFromMap(propCode, code);
        }
        List<DomainObject> propChildren = getChildren(propCode);

        // A single child is returned whether or not its collection is multiple.
        if (propChildren.size() == 1) {
            return propChildren.get(0);
        }
        // Several children in a multiple collection throw; several children in a non-multiple
        // collection, or none, give null.
        if (!propChildren.isEmpty() && ((DomainObjectImpl)propChildren.get(0)).collection.isMultiple()) {
            throw new OblevikRuntimeException(String.format("To get element from collection you have to provide elementCode: %s[null]", propCode));
        }
        return null;
    }

    private DomainObject getChildFromMap(String key1, String key2) {
        Map<String, DomainObject> sub = childrenCascadeMap.get(key1);
        return sub != null ? sub.get(key2) : null;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public List<DomainObject> getChildren(String propCode) {
        Set<DomainObject> childrenTmp = childrenByCollection.get(propCode);
        // The copy is in id order and cannot be changed by the caller.
        List<DomainObject> childList = (childrenTmp == null) ? Collections.emptyList() : new ArrayList<>(childrenTmp);
        return Collections.unmodifiableList(childList);
    }

    /* ********************* parent *************************** */

    @Override
    public DomainObjectImpl getParent() {
        // Throws instead of returning null; call hasParent first to check.
        if (parent == null) {
            throw new OblevikRuntimeException("Parent not set - first element in the tree");
        }
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    /* ********************* internal ********************************** */

    private boolean isRootPath(String objectPath) {
        return StringUtils.isBlank(objectPath) || objectPath.equals("/");
    }

    public DomainObjectType getCollection() {
        return getTypeCollection();
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public DomainAttribute getAttribute(String path, String attributeCode) {
        // The path is resolved with getDomain, and an unresolved path gives null.
        DomainObject object = getDomain(path);
        if (object == null) {
            return null;
        }
        return object.getAttribute(attributeCode);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public ParamValue getAttributeValue(String path, String attributeCode, ParamContext ctx, Object... args) {
        // A null context returns null without resolving the path.
        if (ctx == null) {
            return null;
        }

        DomainAttribute attribute = getAttribute(path, attributeCode);
        if (attribute == null) {
            return null;
        }
        return attribute.getValue(ctx, args);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public String getCallPath() {
        return getFullPath();
    }

    public void setChildren(List<DomainObjectImpl> children) {
        // Replaces the children set, and each child is then added to the token, cascade and
        // collection indexes and recorded as a real child.
        this.children = new TreeSet<>(children);
        for (DomainObjectImpl child : children) {
            addChild(child);
        }
    }

    private void addChild(DomainObjectImpl child) {
        childrenByToken.put(TreeDomain.fullTokenResolver(child.getCollection().getCode(), child.getCode()), child);
        childCascadePut(child);
        addChildToCollectionMap(child.getCollection().getCode(), child);
        realChildrenIds.add(child.getId());
    }

    private void childCascadePut(DomainObjectImpl child) {
        childCascadePut(child, child.getCollection().getCode());
    }

    private void childCascadePut(DomainObjectImpl child, String referenceInCollectionCode) {
        String childCode = child.getCode();
        // Creates the inner map on first use; a second child with the same code in the same
        // collection replaces the first.
        Map<String, DomainObject> submap = childrenCascadeMap.computeIfAbsent(referenceInCollectionCode, k -> new HashMap<>());
        submap.put(childCode, child);
    }

    private void childCascadeRemove(String k1, String k2) {
        Map<String, DomainObject> submap = childrenCascadeMap.get(k1);
        if (submap != null) {
            submap.remove(k2);
        }
    }

    private void addChildToCollectionMap(String collCode, DomainObject child) {
        // Each collection set is ordered by id, so a child whose id is already present is not
        // added again.
        Set<DomainObject> elements = childrenByCollection.computeIfAbsent(collCode, k -> new TreeSet<>());
        elements.add(child);
    }

    public void setAttributes(List<DomainAttribute> attributes) {
        // A null list becomes an empty list, and the stored list is read-only.
        this.attributes = Collections.unmodifiableList(notnull(attributes));

        // The map is sized at twice the attribute count.
        this.attrMap = new HashMap<>(this.attributes.size() * 2);
        for (DomainAttribute attr : this.attributes) {
            attrMap.put(attr.getCode(), attr);
        }
    }

    private List<DomainAttribute> notnull(List<DomainAttribute> list) {
        if (list != null) {
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    public String getFullElementCode() {
        return Objects.isNull(collection) ? null : DomainTokenResolver.resolveFullToken(collection.getCode(), code);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("OblevikDomainObject[#");
        builder.append(id);
        builder.append(" code=");
        builder.append(this.code);
        builder.append(", name=");
        builder.append(this.name);
        builder.append(", typeId=");
        builder.append(collection == null ? "null" : collection.getId());
        builder.append(", parentId=");
        builder.append(parentId);
        builder.append(", path=");
        builder.append(path);
        builder.append(", region=").append(region);
        // copyFrom is printed only when it is positive.
        if (copyFrom != null && copyFrom > 0) {
            builder.append(", copyFrom=");
            builder.append(copyFrom);
        }
        builder.append("]");

        return builder.toString();
    }

    @Override
    public int hashCode() {
        // not including id in hashCode
        int result = 17;

        // The id is left out so that hashCode agrees with equals; code must not be null, which
        // both constructors meet when given a code.
        result = 31 * result + this.code.hashCode();
        if (Objects.nonNull(collection)) {
            result = 31 * result + Objects.hashCode(collection.getCode());
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass()) {
            return false;
        } else {
            DomainObjectImpl other = (DomainObjectImpl) obj;

            EqualsBuilder equalsBuilder = new EqualsBuilder().append(code, other.code);
            // When this object has a type, the other's type code must match as well, with a
            // missing type on the other side counting as a null code.
            if (Objects.nonNull(collection)) {
                equalsBuilder.append(collection.getCode(), other.collection == null ? null : other.collection.getCode());
            }
            return equalsBuilder.isEquals();
        }
    }

    public void addReference(DomainObjectImpl referenced, String referenceInCollectionCode) {
        // elements coded "!!" are not added
        if (TreeDomain.MISSING_REF_CODE.equals(referenced.getCode())) {
            return;
        }

        // A reference is indexed by token under its own collection code but in the cascade and
        // collection maps under referenceInCollectionCode, and is not added to realChildrenIds, so
        // getNotRefChildren leaves it out.
        children.add(referenced);
        childrenByToken.put(TreeDomain.fullTokenResolver(referenced.getCollection().getCode(), referenced.getCode()), referenced);
        childCascadePut(referenced, referenceInCollectionCode);
        addChildToCollectionMap(referenceInCollectionCode, referenced);
        // Ids are appended, so adding ids 5 and then 7 under "links" gives the list [5, 7].
        List<Integer> ids = referencesInCollections.get(referenceInCollectionCode);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        ids.add(referenced.id);
        referencesInCollections.put(referenceInCollectionCode, ids);

        // Every id in the list is mapped again to this code on each call.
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
        // An unknown collection code gives false.
        return referencesInCollections.get(collectionCode) != null ? referencesInCollections.get(collectionCode).contains(id) : false;
    }

    public Optional<String> getReferenceCollectionCode(Integer referenceId) {
        return Optional.ofNullable(collectionCodeByReferenceId.get(referenceId));
    }

    @Override
    public int compareTo(DomainObjectImpl o) {
        // Both ids must be non-null; this ordering drives every TreeSet of children.
        return this.getId().compareTo(o.getId());
    }

    public static Integer getTmpId() {
        // For example, when the counter is at 201 the next call returns -202.
        tmpId++;
        return tmpId * (-1);
    }

    @Override
    public boolean isAttrSet(String code) {
        DomainAttribute attr = getAttribute(code);
        // A blank raw value counts as not set.
        return attr != null && StringUtils.isNotBlank(attr.getRawValue());
    }

    /**
     * Uses the child's own collection code, and for a reference filed under a different reference
     * collection code, that code too.
     */
    public void removeChild(DomainObjectImpl child) {
        String collectionCode = child.getCollection().getCode();
        String referenceCode = this.collectionCodeByReferenceId.get(child.getId());
        // A reference filed under a code other than its own collection code is removed from that
        // code's indexes here.
        if (referenceCode != null && !referenceCode.equals(collectionCode)) {
            if (this.childrenByCollection.containsKey(referenceCode)) {
                this.childrenByCollection.get(referenceCode).remove(child);
            }
            childCascadeRemove(referenceCode, child.getCode());
            if (this.referencesInCollections.get(referenceCode) != null) {
                // Because the argument is an Integer, List.remove drops the first matching id
                // rather than treating it as an index.
                this.referencesInCollections.get(referenceCode).remove(child.getId());
            }
            this.collectionCodeByReferenceId.remove(child.getId());
        }
        if (this.childrenByCollection.containsKey(collectionCode)) {
            this.childrenByCollection.get(collectionCode).remove(child);
        }
        String elementCode = DomainTokenResolver.resolveFullToken(collectionCode, child.getCode());
        this.childrenByToken.remove(elementCode);
        this.childCascadeRemove(collectionCode, child.getCode());
        this.realChildrenIds.remove(child.getId());
        if (this.referencesInCollections.get(collectionCode) != null) {
            this.referencesInCollections.get(collectionCode).remove(child.getId());
            this.collectionCodeByReferenceId.remove(child.getId());
        }
        // The TreeSet finds the element by compareTo, that is by id.
        this.children.remove(child);
    }

    public void reload(DomainObject child) {
        // Token and cascade entries are overwritten, but the TreeSets keep any element already
        // present with the same id.
        this.addChild((DomainObjectImpl) child);
        this.children.add((DomainObjectImpl) child);
    }

    public List<DomainObjectImpl> getNotRefChildren() {
        List<DomainObjectImpl> realChildren = new ArrayList<>();
        for (DomainObjectImpl child : children) {
            // Keeps only ids recorded as real children, in id order.
            if (realChildrenIds.contains(child.getId())) {
                realChildren.add(child);
            }
        }
        return realChildren;
    }

    public void addChildren(List<DomainObjectImpl> children) {
        for (DomainObjectImpl child : children) {
            // Each child goes through reload, so it is indexed and recorded as real.
            this.reload(child);
        }
    }

    public String getFullPath() {
        String normalizedPath = normalizePath();

        // For the path "/root/items[A]/" the normalized path is "/root/items[A]", the last segment
        // is dropped to give "/root", and "/" plus the full token of type code and code is
        // appended; a null path gives "/" plus the token, and a null type gives null.
        return Objects.isNull(collection) ? null : StringUtils.substringBeforeLast(normalizedPath, "/") + "/" +
                DomainTokenResolver.resolveFullToken(collection.getCode(), code);
    }

    private String normalizePath() {
        String normalizedPath = this.getPath() == null ? "" : this.getPath();
        // Only one trailing slash is removed.
        if (normalizedPath.endsWith("/")) {
            normalizedPath = StringUtils.substringBeforeLast(normalizedPath, "/");
        }
        return normalizedPath;
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public String getCollectionCodeOrNull() {
        // Null when the object has no type.
        return collection != null ? collection.getCode() : null;
    }
}
