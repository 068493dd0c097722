/*
 * Property that stands in for another property. Its id, ref count, child lookup, child removal,
 * `find`, `has` and `asEntity` all go to the target, while the ref keeps its own name, parent and
 * container. Two refs are equal exactly when they point at the same target object. Setting a value
 * replaces the ref inside its container instead of changing the target.
 */
package io.oblevik.runtime.model.value;

import java.util.Objects;

public class RefProperty extends Property {

    /**
     * Fixed at construction; retargeting is done by replacing the ref node, as `set` does.
     */
    private final Property target;

    public RefProperty(Property target) {
        super(target.getType());
        this.target = target;
    }

    public long getId() {
        return target.getId();
    }

    public Property deepcopy(boolean resetIds) {
        return deepcopyInternal(resetIds);
    }

    @Override
    protected Property deepcopyInternal() {
        return new RefProperty(target);
    }

    /**
     * The copy shares the same target object, and `resetIds` has no effect.
     */
    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        return new RefProperty(target);
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        write(sb, level, dot(), "[REF] " + prefix, "  (", type, "#", target.getId(), "  @", target.addr(), ")");
    }

    @Override
    protected Property removeChild(Property child) {
        return target.removeChild(child);
    }

    @Override
    protected Property getChild(String name) {
        return target.getChild(name);
    }

    /**
     * In a collection, `value` must be a `Property`, otherwise the cast throws. In an entity, the
     * name is read before `remove` because `remove` clears it, and the entity then assigns the
     * value under that name. A ref with no container throws `NullPointerException`.
     */
    @Override
    public void set(Object value) {
        Property oldContainer = getContainer();
        String name = getName();
        if (oldContainer.isCollection()) {
            oldContainer.asCollection().replace(this, (Property) value);
        } else if (oldContainer.isEntity()) {
            remove();
            oldContainer.set(name, value);
        }
    }

    @Override
    public boolean isRef() {
        return true;
    }

    @Override
    public Property getRefTarget() {
        return target;
    }

    @Override
    public int getRefCount() {
        return target.getRefCount();
    }

    @Override
    public Property find(long id) {
        return target.find(id);
    }

    @Override
    public boolean has(String path) {
        return target.has(path);
    }

    @Override
    public EntityProperty asEntity() {
        return target.asEntity();
    }

    @Override
    public ElementType getElementType() {
        return ElementType.REF;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RefProperty)) return false;
        RefProperty that = (RefProperty) o;
        return target == that.target;
    }

    /**
     * Hashing only the target keeps equal refs, which share one target, hashing alike.
     */
    @Override
    public int hashCode() {
        return 31 + Objects.hashCode(target);
    }

    @Override
    public String toString() {
        return "RefProperty["
                + getPath() + ", "
                + "target=" + target.getTypeCode() + "#" + target.getId() + " @" + target.addr() + "]";
    }
}
