/*
 * Abstract node of a tree of named properties. Each node records the entity that is its parent,
 * the property that holds it (an entity or a collection), an owner id, the bundle it belongs to,
 * how many references point at it and a transient/persistent state. A dotted path is resolved one
 * token at a time: `get` takes the first token, calls `getChild` on it, then recurses on the rest
 * of the path. Every path-based getter, setter, add and remove first resolves its node with `get`,
 * then calls the no-argument form on that node. The base versions of those forms throw, so only
 * subclasses that override them give results. `remove` detaches a subtree, but first refuses if
 * anything outside that subtree still refers into it.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.exception.OblevikBundleIllegalGetException;
import io.oblevik.runtime.exception.OblevikBundleRemoveException;
import io.oblevik.runtime.exception.OblevikBundleUsageException;
import io.oblevik.runtime.helper.BundleWalker;
import io.oblevik.runtime.helper.PropertyVisitor;
import io.oblevik.runtime.helper.StrUtil;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.TypeDef;

import java.math.BigDecimal;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Base class for properties and entities
 */
public abstract class Property implements Handle {

    /**
     * Path separator for the token helpers below, so a name that contains a dot cannot be reached
     * as a single token.
     */
    private static final String SEP = ".";

    /**
     * One converter shared by every property; subclasses use it to turn raw values into holders
     * and holders into typed results.
     */
    protected static TypeConverter converter = TypeConverter.getInstance();

    protected final TypeDef type;

    /**
     * May be null; `getName` then falls back to the parent's name.
     */
    protected String name;

    /**
     * The entity used for paths, `root()` and the owner id. `container` is whatever actually holds
     * this node and may be a collection.
     */
    protected EntityProperty parent;

    /**
     * Copied from the parent's id by `setupOwnerId`. It takes part in `equals` and `hashCode`, so
     * changing it alters equality.
     */
    protected long ownerId;

    protected Property container;

    /**
     * When set, its identity set is what `alreadyInTree` consults and what `remove` cleans up.
     */
    protected Bundle bundle;

    /**
     * Count of references pointing at this node. `remove` decrements it on targets of refs in a
     * removed subtree, and `checkReferences` compares it with references found inside a subtree.
     */
    protected int refCount;

    /**
     * New properties start transient; `dot()` marks persistent ones with "* " when printing.
     */
    protected EntityState state = EntityState.TRANSIENT;

    protected Property(TypeDef type) {
        this.type = type;
    }

    protected Property(EntityType entityType) {
        this(TypeDef.buildCompoundType(entityType));
    }

    protected Property(String simpleType) {
        this(TypeDef.buildSimpleType(simpleType));
    }

    /**
     * An unnamed node under an entity named "policy" reports "policy".
     */
    public String getName() {
        return name != null ? name : getParentName();
    }

    public String getParentName() {
        return parent != null ? parent.getName() : null;
    }

    public String getOwnerPropertyName() {
        return getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityProperty getParent() {
        return parent;
    }

    public void setParent(EntityProperty parent) {
        this.parent = parent;
    }

    public String getPath() {
        return getPath(new StringBuilder()).toString();
    }

    /**
     * Recurses to the root first so tokens are appended outermost-first into one shared builder.
     * With parent path "policy" and name "risks" the result is "policy.risks". A dot is added only
     * when something precedes it.
     */
    protected StringBuilder getPath(StringBuilder sb) {
        StringBuilder path = Objects.nonNull(getParent()) ? getParent().getPath(sb) : sb;
        if (path.length() > 0) {
            path.append('.');
        }
        if (Objects.nonNull(name)) {
            path.append(name);
        }
        return path;
    }

    /**
     * An empty result, such as an unnamed root's, is turned into null rather than "".
     */
    public String getCanonicalPath() {
        String canonicalPath = getCanonicalPath(new StringBuilder()).toString();
        return StringUtils.isEmpty(canonicalPath)
                ? null
                : canonicalPath;
    }

    /**
     * Same as getPath, but an element held by a collection gets its list position, e.g.
     * "policy.risks[2]". The index is that of this very element, -1 if it is no longer in the list.
     */
    protected StringBuilder getCanonicalPath(StringBuilder sb) {
        StringBuilder path = Objects.nonNull(getParent()) ? getParent().getCanonicalPath(sb) : sb;
        String token = name;
        if (Objects.nonNull(container) && container.isCollection()) {
            int index = container.asCollection().indexOf(this);
            token = token + "[" + index + "]";
        }
        if (path.length() > 0) {
            path.append('.');
        }
        if (Objects.nonNull(token)) {
            path.append(token);
        }
        return path;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public Property getContainer() {
        return container;
    }

    public void setContainer(Property container) {
        this.container = container;
    }

    /**
     * Does nothing for a root. The parent's id must already be assigned when this is called.
     */
    public void setupOwnerId() {
        if (parent != null) {
            setOwnerId(parent.getId());
        }
    }

    public TypeDef getType() {
        return type;
    }

    public String getTypeCode() {
        return type != null ? type.getCode() : null;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Bundle bundle() {
        return bundle;
    }

    public abstract long getId();

    /**
     * The default copy clears ids.
     */
    public Property deepcopy() {
        return deepcopy(true);
    }

    public abstract Property deepcopy(boolean resetIds);

    @Deprecated
    protected abstract Property deepcopyInternal();

    protected abstract Property deepcopyInternal(boolean resetIds);

    /**
     * At this level only the owner id is cleared.
     */
    public void resetIds() {
        ownerId = 0;
    }

    protected void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public abstract void print(StringBuilder sb, int level, String prefix, String suffix);

    /**
     * Indents two spaces per level, appends each argument as text and ends with the default
     * separator. Level 2 gives four leading spaces.
     */
    protected void write(StringBuilder sb, int level, Object... args) {
        sb.append(indent(level));
        for (Object arg : args) {
            sb.append(arg);
        }
        sb.append(Separator.DEFAULT.getValue());
    }

    private String indent(int n) {
        return StringUtils.repeat(' ', n * 2);
    }

    protected void incRefCount() {
        refCount++;
    }

    protected void decRefCount() {
        refCount--;
    }

    /**
     * Equality is by name (with the parent-name fallback), type and owner id, not identity. Two
     * distinct nodes with the same values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Property)) return false;
        Property other = (Property) o;
        return Objects.equals(getName(), other.getName())
                && Objects.equals(type, other.type)
                && ownerId == other.ownerId;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as `equals`, so equal properties hash alike.
        return Objects.hash(ownerId, getName(), type);
    }

    protected abstract Property removeChild(Property child);

    @Override
    public Property create() {
        throw new OblevikBundleUsageException("Creating prototype not allowed for this property", this);
    }

    /**
     * An empty path returns this node. For "policy.code", the first token "policy" goes to
     * `getChild` and "code" is resolved on that child by a second call, which, being a single
     * token, calls `getChild("code")`.
     */
    @Override
    public Property get(String path) {
        if (StrUtil.isEmpty(path)) return this;
        if (isSingleToken(path)) return getChild(path);
        String propertyName = getFirstToken(path);
        String subPath = skipFirstToken(path);
        return getChild(propertyName).get(subPath);
    }

    @Override
    public ValueHolder getHolder(String path) {
        return get(path).getHolder();
    }

    @Override
    public String getString(String path) {
        return get(path).getString();
    }

    @Override
    public Integer getInteger(String path) {
        return get(path).getInteger();
    }

    @Override
    public BigDecimal getDecimal(String path) {
        return get(path).getDecimal();
    }

    @Override
    public Long getLong(String path) {
        return get(path).getLong();
    }

    @Override
    public Boolean getBoolean(String path) {
        return get(path).getBoolean();
    }

    @Override
    public Date getDate(String path) {
        return get(path).getDate();
    }

    @Override
    public Date getDatetime(String path) {
        return get(path).getDatetime();
    }

    @Override
    public double getNumber(String path) {
        return get(path).getNumber();
    }

    @Override
    public int intValue(String path) {
        return get(path).intValue();
    }

    @Override
    public boolean booleanValue(String path) {
        return get(path).booleanValue();
    }

    /**
     * Returns the node the path started from, not the node that received the value, so calls can
     * be chained from the same start.
     */
    @Override
    public Property set(String path, Object value) {
        get(path).set(value);
        return this;
    }

    @Override
    public Property add(String path, Property... properties) {
        return get(path).add(properties);
    }

    @Override
    public Property remove(String path) {
        return get(path).remove();
    }

    /**
     * The node's own name serves as both prefix and suffix, printed at indent level 1.
     */
    @Override
    public String print() {
        StringBuilder sb = new StringBuilder(128);
        print(sb, 1, name, name);
        return sb.toString();
    }

    @Override
    public int getRefCount() {
        return refCount;
    }

    @Override
    public boolean isValue() {
        return false;
    }

    @Override
    public boolean isEntity() {
        return false;
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    /**
     * These casts throw `ClassCastException` when the node is another subclass; check with the
     * `is*` methods first.
     */
    @Override
    public CollectionProperty asCollection() {
        return (CollectionProperty) this;
    }

    @Override
    public RefProperty asRef() {
        return (RefProperty) this;
    }

    @Override
    public EntityProperty asEntity() {
        return (EntityProperty) this;
    }

    @Override
    public ValueProperty asValue() {
        return (ValueProperty) this;
    }

    @Override
    public void traverse(PropertyVisitor visitor) {
        BundleWalker.walk(this, visitor);
    }

    protected Property getChild(String name) {
        throw new OblevikBundleUsageException("Getting child [" + name + "] not allowed for this property", this);
    }

    /**
     * Every typed getter from here on throws, since only value-holding subclasses can answer them.
     */
    @Override
    public String getString() {
        throw new OblevikBundleIllegalGetException("String", this);
    }

    @Override
    public Integer getInteger() {
        throw new OblevikBundleIllegalGetException("Integer", this);
    }

    @Override
    public BigDecimal getDecimal() {
        throw new OblevikBundleIllegalGetException("Decimal", this);
    }

    @Override
    public boolean booleanValue() {
        throw new OblevikBundleIllegalGetException("boolean", this);
    }

    @Override
    public Boolean getBoolean() {
        throw new OblevikBundleIllegalGetException("Boolean", this);
    }

    @Override
    public Date getDate() {
        throw new OblevikBundleIllegalGetException("Date", this);
    }

    @Override
    public Date getDatetime() {
        throw new OblevikBundleIllegalGetException("Datetime", this);
    }

    @Override
    public ValueHolder getHolder() {
        throw new OblevikBundleIllegalGetException("Holder", this);
    }

    @Override
    public Long getLong() {
        throw new OblevikBundleIllegalGetException("Long", this);
    }

    @Override
    public double getNumber() {
        throw new OblevikBundleIllegalGetException("Number", this);
    }

    @Override
    public int intValue() {
        throw new OblevikBundleIllegalGetException("int", this);
    }

    @Override
    public void set(Object value) {
        throw new OblevikBundleUsageException("Setting value not allowed for non-terminal property", this);
    }

    @Override
    public Iterator<Property> iterator() {
        throw new OblevikBundleUsageException("Iterating not allowed for non-collection property", this);
    }

    @Override
    public Property add(Property... properties) {
        throw new OblevikBundleUsageException("Adding elements is allowed only for collection property", this);
    }

    @Override
    public int size() {
        throw new OblevikBundleUsageException("method size() is not allowed for this type", this);
    }

    @Override
    public Property at(int index) {
        throw new OblevikBundleUsageException("method at() is allowed only for collection property, not for this", this);
    }

    @Override
    public Property clear() {
        throw new OblevikBundleUsageException("method clear() is allowed only for collection property, not for this", this);
    }

    /**
     * A ref found at the path is followed one level to its target before the entity check. A null
     * result also ends in the exception.
     */
    @Override
    public EntityProperty getEntity(String path) {
        Property prop = get(path);
        if (prop != null && prop.isRef()) {
            prop = prop.getRefTarget();
        }
        if (prop instanceof EntityProperty) {
            return (EntityProperty) prop;
        }
        throw new OblevikBundleUsageException("Result property is not entity: ", prop);
    }

    @Override
    public CollectionProperty getCollection(String path) {
        Property prop = get(path);
        if (prop instanceof CollectionProperty) {
            return (CollectionProperty) prop;
        }
        throw new OblevikBundleUsageException("Result property is not collection: ", prop);
    }

    @Override
    public Property getRefTarget() {
        throw new OblevikBundleUsageException("This is not ref element: ", this);
    }

    /**
     * A node with no container is returned unchanged. The reference check runs before
     * `removeChild` so a refused removal leaves the tree intact.
     */
    @Override
    public Property remove() {
        if (getContainer() == null) {
            return this;
        }
        checkReferences();
        getContainer().removeChild(this);
        if (bundle != null) {
            // Runs while `bundle` is still set, because the visitor reads the field. Each node
            // leaves the identity set, and each ref in the subtree releases one count on its
            // target.
            traverse(new PropertyVisitor() {
                @Override
                public void visit(Property p, ElementType type) {
                    bundle.identitySet().remove(p);
                    if (p.isRef()) {
                        p.getRefTarget().decRefCount();
                    }
                }
            });
        }
        // Clears all links so the detached node can be attached elsewhere as a fresh, unnamed,
        // unowned node.
        setParent(null);
        setContainer(null);
        setName(null);
        setOwnerId(0);
        setBundle(null);
        return this;
    }

    /**
     * With a bundle this is an identity-set lookup. Without one it walks the whole tree from
     * `root()`, matching by `==` rather than `equals`.
     */
    protected boolean alreadyInTree(Property prop) {
        if (bundle != null) {
            return bundle.identitySet().contains(prop);
        }
        MutableBoolean result = new MutableBoolean(false);
        root().traverse(new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType type) {
                if (p == prop)
                    result.setTrue();
            }
        });
        return result.booleanValue();
    }

    /**
     * Follows parent links only, not container links.
     */
    protected Property root() {
        Property root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    /**
     * Counts references per target by object identity. If the subtree holds entity E with ref
     * count 2 and only one ref to E, then total 2 exceeds internal 1 and removal is refused. With
     * both refs inside, 2 equals 2 and removal proceeds.
     */
    private void checkReferences() {
        IdentityHashMap<Property, RefCnt> refMap = new IdentityHashMap<>(4);
        traverse(new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType type) {
                if (p.isRef()) {
                    refCnt(refMap, p.getRefTarget()).internalRefCnt++;
                } else if (p.getRefCount() > 0) {
                    refCnt(refMap, p).totalRefCnt = p.getRefCount();
                }
            }
        });
        // A target outside the subtree is never visited as a non-ref, so its total stays 0 and it
        // never blocks removal.
        for (RefCnt cnt : refMap.values()) {
            if (cnt.totalRefCnt > cnt.internalRefCnt) {
                throw new OblevikBundleRemoveException(this, cnt.prop);
            }
        }
    }

    /**
     * Creates the tally on first sight of a target, keyed by identity.
     */
    private RefCnt refCnt(IdentityHashMap<Property, RefCnt> refMap, Property p) {
        return refMap.computeIfAbsent(p, RefCnt::new);
    }

    /**
     * Per-target tally used only by `checkReferences`; `prop` is kept for the exception.
     */
    private final class RefCnt {

        final Property prop;

        //number of references to this property within bundle being removed
        int internalRefCnt;

        //total refCount of this property: external + internal references
        int totalRefCnt;

        private RefCnt(Property prop) {
            this.prop = prop;
        }
    }

    /**
     * For "a.b.c" these give "a" and "b.c". A path with no dot is returned whole by the first
     * helper, and the second returns "".
     */
    protected final String getFirstToken(String path) {
        return StringUtils.substringBefore(path, SEP);
    }

    protected final String skipFirstToken(String path) {
        return StringUtils.substringAfter(path, SEP);
    }

    protected final boolean isSingleToken(String path) {
        return !path.contains(SEP);
    }

    protected final String dot() {
        return state == EntityState.PERSISTENT ? "* " : "- ";
    }

    @Override
    public EntityState getState() {
        return state;
    }

    @Override
    public boolean isPersistent() {
        return getState() == EntityState.PERSISTENT;
    }

    @Override
    public boolean isTransient() {
        return getState() == EntityState.TRANSIENT;
    }

    protected void setState(EntityState state) {
        this.state = state;
    }

    /**
     * Low 16 bits of the identity hash, used only as a short printed tag; distinct objects can
     * share it.
     */
    protected int addr() {
        return System.identityHashCode(this) & 0xffff;
    }
}
