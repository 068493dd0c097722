/*
 * Ordered list of property elements that forms one named field of an entity. Each element takes
 * the collection's name, the collection's parent and its owner id, and has the collection as its
 * container. On every add with ref checking, an element that alreadyInTree reports is stored as a
 * RefProperty instead of the node itself. The element's subtree is registered in the bundle's
 * identity set once a bundle is set. Replacing, clearing and the iterator's remove detach old
 * elements through their own remove. Deep copies skip refs, so the enclosing entity's copyRefs can
 * rebuild them by path.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.exception.OblevikBundleUsageException;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.TypeDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class CollectionProperty extends Property {

    /**
     * Sentinel index that means append at the end rather than insert.
     */
    private static final int END_INDEX = -1;

    private final List<Property> list = new ArrayList<>();


    public CollectionProperty(TypeDef type) {
        super(type);
    }

    public CollectionProperty(EntityType entityType) {
        super(entityType /* compound type */);
    }

    public CollectionProperty add(Property property) {
        return add(END_INDEX, property);
    }

    public CollectionProperty add(Property property, boolean withCheckRef) {
        return add(END_INDEX, property, withCheckRef);
    }

    public CollectionProperty add(int index, Property property) {
        return add(index, property, true);
    }

    public CollectionProperty add(int index, Property property, boolean checkRef) {
        Property element = property;
        // With checkRef on and a property that alreadyInTree reports, the list holds a RefProperty
        // to it, not the node itself.
        if (checkRef && alreadyInTree(property)) {
            element = new RefProperty(property);
        }
        // An element's parent is the collection's parent, not the collection; the container link
        // is what points back here.
        element.setName(name);
        element.setParent(getParent());
        element.setOwnerId(ownerId);
        element.setContainer(this);
        element.setBundle(bundle);

        // Any other index goes to List.add(index, e), which throws IndexOutOfBoundsException
        // outside 0..size.
        if (index == END_INDEX) {
            list.add(element);
        } else {
            list.add(index, element);
        }
        // Registration runs after insertion and is skipped while the collection has no bundle, as
        // in a freshly built deep copy.
        scan(element);
        return this;
    }

    public CollectionProperty set(int index, Property property) {
        replace(index, property);
        return this;
    }

    /**
     * Finds src by identity; if it is absent indexOf gives -1 and the replace below fails.
     */
    void replace(Property src, Property dst) {
        int srcIx = indexOf(src);
        replace(srcIx, dst);
    }

    /**
     * Position of this very element (equal elements are told apart), -1 when it is not in the list.
     */
    int indexOf(Property element) {
        return IntStream.range(0, list.size()).filter(i -> list.get(i) == element).findFirst().orElse(-1);
    }

    private void replace(int index, Property prop) {
        // Removes the old element first, then inserts the new one at the same index with ref
        // checking on.
        Property prev = list.get(index);
        prev.remove();
        add(index, prop);
    }

    public List<Property> getList() {
        return list;
    }

    @Override
    protected void setBundle(Bundle bundle) {
        // Passes the bundle on to every element, so the whole subtree points at the same root.
        super.setBundle(bundle);
        for (Property prop : list) {
            prop.setBundle(bundle);
        }
    }

    public void mark() {
        state = EntityState.PERSISTENT;
    }

    @Override
    public CollectionProperty add(Property... properties) {
        for (Property p : properties) {
            add(p);
        }
        return this;
    }

    @Override
    public int size() {
        return list.size();
    }

    public Iterator<Property> iterator() {
        return new Itr();
    }

    @Override
    public Property at(int index) {
        // Checked here to throw OblevikBundleUsageException naming both numbers, e.g. index 3 on a
        // collection of size 3.
        if (index < 0 || index >= list.size()) {
            throw new OblevikBundleUsageException(
                    "Getting element from index " + index + " but collection size = " + size(), this);
        }
        return list.get(index);
    }

    @Override
    public Property clear() {
        // Loops over a snapshot array, because each remove may take its element out of list during
        // the loop.
        for (Property e : toArray()) {
            e.remove();
        }
        return this;
    }

    @Override
    public void set(Object value) {
        // Copying from another collection empties this one, then re-adds each source element with
        // ref checking, so elements already in this tree come back as refs.
        if (value instanceof CollectionProperty that) {
            clear();
            for (Property e : that.list) {
                add(e);
            }
        } else {
            super.set(value);
        }
    }

    @Override
    public Property create() {
        // New elements are entities of the collection's compound type.
        return new EntityProperty(type.getCompoundType());
    }

    @Override
    public Property find(long id) {
        // Depth-first search over the elements in list order; the first element subtree that holds
        // the id wins.
        for (Property element : list) {
            Property result = element.find(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.COLLECTION;
    }

    @Override
    public Property deepcopy(boolean resetIds) {
        return deepcopyInternal(resetIds);
    }

    @Override
    protected Property deepcopyInternal() {
        return deepcopyInternal(false);
    }

    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        // The copy has no bundle yet, so adding elements to it registers nothing in any identity
        // set.
        CollectionProperty coll = new CollectionProperty(type);
        coll.setName(name);
        coll.setOwnerId(resetIds ? 0 : ownerId);
        coll.setState(state);

        for (Property element : list) {
            // Refs are dropped and copies are added without ref checking; EntityProperty.copyRefs
            // restores the refs by path afterwards.
            if (!element.isRef()) {
                coll.add(element.deepcopyInternal(resetIds), false);
            }
        }
        return coll;
    }

    @Override
    public void resetIds() {
        setOwnerId(0);
        for (Property p : list) {
            p.resetIds();
        }
    }

    @Override
    protected Property removeChild(Property child) {
        Iterator<Property> it = list.iterator();
        while (it.hasNext()) {
            Property p = it.next();
            // Matched by identity, so an equal but distinct element stays; only the first match is
            // removed and returned, and null means the child was not found.
            if (p == child) {
                it.remove();
                return p;
            }
        }
        return null;
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        write(sb, level, dot(), prefix, "  collection(", type, ") ", " size=", list.size());
        for (int i = 0; i < list.size(); i++) {
            Property prop = list.get(i);
            // Each element prints one level deeper, with its index added to the prefix, e.g.
            // items[0], items[1].
            prop.print(sb, level + 1, prefix + "[" + i + "]", suffix);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CollectionProperty)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        CollectionProperty that = (CollectionProperty) o;
        // Compares elements pairwise in list order, so the same elements in another order are
        // unequal.
        return Objects.equals(list, that.list);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(list);
    }

    @Override
    public long getId() {
        // A collection has no id of its own and reports the id of the entity that owns it.
        return getOwnerId();
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public String toString() {
        return "CollectionProperty[" + getName() + " (" + type + ") " + " size=" + list.size() + ']';
    }

    public Property[] toArray() {
        return list.toArray(new Property[0]);
    }

    private void scan(Property p) {
        if (bundle != null) {
            p.traverse(new IdentityScanner(bundle));
        }
    }

    private class Itr implements Iterator<Property> {

        private final Iterator<Property> it;
        private Property prop;


        private Itr() {
            this.it = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Property next() {
            prop = it.next();
            return prop;
        }

        @Override
        public void remove() {
            // Takes the element out of the list first, then lets it detach itself.
            it.remove();
            prop.remove();
        }
    }
}
