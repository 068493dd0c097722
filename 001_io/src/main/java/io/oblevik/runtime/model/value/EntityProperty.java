/*
 * Entity node of the property tree: an id plus named child properties kept in insertion order. add
 * sets the name, parent, owner id, container and bundle on each child, and on each element of an
 * added collection. getChild resolves a path token; when the child is missing, it creates it from
 * the entity type's definition. Setting a Property on an entity replaces the entity inside its
 * container, storing a RefProperty when alreadyInTree reports the new value. Deep copy takes two
 * passes: deepcopyInternal copies every non-ref child recursively, then copyRefs walks the
 * source's ref links and re-creates each ref at the same relative path in the copy.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.exception.OblevikBundleException;
import io.oblevik.runtime.helper.RefLink;
import io.oblevik.runtime.helper.StrUtil;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.PropertyDef;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EntityProperty extends Property {

    /**
     * 0 means no id has been assigned; children added here take this value as their owner id.
     */
    protected long id;
    /**
     * Insertion order is kept, and it is the order in which print and printValues list the fields.
     */
    protected final Map<String, Property> fields = new LinkedHashMap<>();


    public EntityProperty(EntityType entityType) {
        super(entityType);
    }

    public EntityProperty(long id, EntityType entityType) {
        this(entityType);
        this.id = id;
    }

    public EntityProperty add(String name, Property prop) {
        prop.setName(name);
        prop.setParent(this);
        prop.setOwnerId(id);
        prop.setContainer(this);
        prop.setBundle(bundle);
        // Elements of an added collection are re-pointed to this entity as parent and owner, and
        // take the field name.
        if (prop instanceof CollectionProperty coll) {
            int size = coll.size();
            for (int i = 0; i < size; i++) {
                Property element = coll.at(i);
                element.setParent(this);
                element.setOwnerId(id);
                element.setName(name);
                element.setBundle(bundle);
            }
        }
        // The field that held this name is removed before put, while the map still maps the name
        // to it.
        Property curr = fields.get(name);
        if (curr != null) {
            curr.remove();
        }
        fields.put(name, prop);

        // Identity registration runs only once the entity belongs to a bundle.
        if (bundle != null) {
            prop.traverse(new IdentityScanner(bundle));
        }

        return this;
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        for (Property child : fields.values()) {
            child.setBundle(bundle);
        }
    }

    public Map<String, Property> getFields() {
        return fields;
    }

    public boolean containsOnlyEntityFields() {
        // Returns true for an entity with no fields, since allMatch holds on an empty stream.
        return getFields().values().stream().allMatch(Property::isEntity);
    }

    public Property getProp(String name) {
        return fields.get(name);
    }

    public ValueProperty getValue(String name) {
        // Returns null for a missing field and throws ClassCastException when the field is not a
        // ValueProperty.
        return (ValueProperty) fields.get(name);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.ENTITY;
    }

    @Override
    public boolean isEntity() {
        return true;
    }

    @Override
    public Property deepcopy(boolean resetIds) {
        EntityProperty copy = deepcopyInternal(resetIds);
        copyRefs(copy);
        return copy;
    }

    protected void copyRefs(EntityProperty copy) {

        // The links come from this source tree, whose refs are intact, and are applied to the
        // copy, which holds none yet.
        List<RefLink> refLinks = RefLink.createRefLinks(this);
        for (RefLink link : refLinks) {

            // get refed target
            String targetPath = link.getTargetCanonicalPath();

            // get refing ref (may be collection or prop)
            String refPath = link.getRefCanonicalPathWithoutIndex();

            String prefix = getPath();
            // With a blank path, the link paths are used as they are.
            if (!StrUtil.isBlank(prefix)) {
                // make paths relative to this entity
                targetPath = removePrefix(targetPath, prefix);
                refPath = removePrefix(refPath, prefix);
            }

            Property target = copy.get(targetPath);
            Property ref = copy.get(refPath);

            if (ref.isCollection()) {
                // The target already sits in the copy's tree, so the collection add wraps it in a
                // RefProperty when alreadyInTree reports it, at the ref's original index.
                ref.asCollection().add(link.getRefIndex(), target);
            } else {
                ref.set(target);
            }
        }
    }

    private String removePrefix(String canonicalPath, String prefix) {
        // Example with prefix "a": "a.b.c" gives "b.c", and "a[2].x" drops "[2]" and the dot to
        // give "x"; a path that does not start with the prefix comes back unchanged.
        if (canonicalPath.startsWith(prefix)) {
            canonicalPath = canonicalPath.substring(prefix.length());
            // if ref is in collection: [n]
            if (canonicalPath.startsWith("[")) {
                int rbracket = canonicalPath.indexOf(']');
                canonicalPath = canonicalPath.substring(rbracket + 1);
            }
            // remove leading dot
            canonicalPath = canonicalPath.substring(1);
        }
        return canonicalPath;
    }

    @Override
    protected EntityProperty deepcopyInternal() {
        return deepcopyInternal(false);
    }

    @Override
    protected EntityProperty deepcopyInternal(boolean resetIds) {
        // With resetIds the copy and its owner id become 0, and the flag is passed down to every
        // copied child.
        EntityProperty copy = new EntityProperty(resetIds ? 0 : id, type.getCompoundType());
        copy.setName(name);
        copy.setOwnerId(resetIds ? 0 : ownerId);
        copy.setState(state);

        deepcopyInternalFields(copy, resetIds);

        return copy;
    }

    protected void deepcopyInternalFields(EntityProperty copy, boolean resetIds) {
        for (Map.Entry<String, Property> e : fields.entrySet()) {
            String name = e.getKey();
            Property child = e.getValue();
            // Refs are skipped here; copyRefs re-creates them once all their targets exist in the
            // copy.
            if (!child.isRef()) {
                copy.add(name, child.deepcopyInternal(resetIds));
            }
        }
    }

    @Override
    public void resetIds() {
        setId(0);
        setOwnerId(0);
        for (Property p : fields.values()) {
            p.resetIds();
        }
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        // The ref count is printed only when it is above 0.
        String refc = getRefCount() > 0 ? " refc=" + getRefCount() : "";
        write(sb, level, dot(), prefix, "  (", type, "#", id, "  @", addr(), ")", refc);
        for (Map.Entry<String, Property> e : fields.entrySet()) {
            Property value = e.getValue();
            // Each child prints one level deeper, with ".name" appended to its suffix, e.g.
            // ".items.price".
            value.print(sb, level + 1, e.getKey(), suffix + "." + e.getKey());
        }
    }

    @Override
    protected Property removeChild(Property child) {
        // Matches field values by identity; the first match is removed and returned, and null
        // means the child is not a field here.
        Iterator<Property> it = fields.values().iterator();
        while (it.hasNext()) {
            Property p = it.next();
            if (p == child) {
                it.remove();
                return p;
            }
        }
        return null;
    }

    public String printValues() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Property> e : getFields().entrySet()) {
            if (e.getValue().isValue()) {
                sb.append(e.getKey()).append('=').append(e.getValue().getString()).append(' ');
            }
        }
        return "EntityProperty[" + getName() + '#' + id + ", owner=" + ownerId + ", values={" + sb.toString() + "}]";
    }

    @Override
    protected Property getChild(String token) {
        String name = token;
        int index = -1;
        if (hasBrackets(name)) {
            // e.g collection[0]
            int lbracket = name.lastIndexOf('[');
            // For "items[3]", the number between the last "[" and the closing "]" gives index 3,
            // and the name becomes "items".
            index = Integer.parseInt(name.substring(lbracket + 1, name.length() - 1));
            name = name.substring(0, lbracket);
        }
        Property child = getProp(name);
        if (child == null) {
            // create the missing child from its definition in the entity type
            PropertyDef childDef = getType().getCompoundType().getProp(name);
            if (childDef == null) {
                // A name the entity type does not define throws OblevikBundleException, naming the
                // token and this entity's path.
                throw new OblevikBundleException(String.format("Unknown child name: '%s' for element: '%s'",
                        token, getPath()));
            }
            child = childDef.createProperty();
            add(name, child);
        }
        if (index >= 0) {
            // A bracketed token returns the indexed element of the child, not the child itself.
            return child.at(index);
        }
        return child;
    }

    private boolean hasBrackets(String token) {
        return token.charAt(token.length() - 1) == ']';
    }

    public int size() {
        return fields.size();
    }

    @Override
    public Property create() {
        return new EntityProperty(type.getCompoundType());
    }

    @Override
    public boolean has(String path) {
        if (isSingleToken(path)) {
            return fields.containsKey(path);
        } else {
            String name = getFirstToken(path);
            String subpath = skipFirstToken(path);
            // has(name) is checked first, so get is reached only for a field that exists.
            return has(name) && get(name).has(subpath);
        }
    }

    @Override
    public void set(Object value) {
        if (value instanceof Property) {
            Property prop = (Property) value;
            if (prop.isRef()) {
                // setting a ref means setting its target
                prop = prop.getRefTarget();
            }
            // Without a container, a Property value changes nothing.
            if (container != null) {
                if (alreadyInTree(prop)) {
                    // element already attached to this tree: store a ref to it
                    prop = new RefProperty(prop);
                }
                // In an entity container, the field under this name is replaced; in a collection,
                // this element is swapped by identity at its index.
                if (container.isEntity()) {
                    container.asEntity().add(name, prop);
                } else if (container.isCollection()) {
                    container.asCollection().replace(this, prop);
                }
            }
        } else {
            super.set(value);
        }
    }

    public Property find(long id) {
        // Preorder search: this entity first, then each field's subtree in field order.
        if (getId() == id) {
            return this;
        }
        for (Property child : fields.values()) {
            Property r = child.find(id);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    @Override
    public EntityState getState() {
        return state;
    }

    public void mark() {
        state = EntityState.PERSISTENT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityProperty that)) {
            return false;
        }
        // The fields are compared as maps, so their order does not affect equality.
        return super.equals(that) &&
                id == that.id &&
                Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode() {
        // Hashes only the base state and the id, which equal entities share, so the hash stays
        // consistent with equals.
        return 31 * super.hashCode() + Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "EntityProperty["
                + getName() + '#' + id
                + ", " + "@" + addr()
                + ", owner=" + ownerId
                + ", fields=" + fields.keySet()
                + ", refc=" + getRefCount()
                + ']';
    }

}
