/*
 * Root node of a property tree. Its bundle reference points to itself, and every constructor
 * starts it in the PERSISTENT state. It carries a revision, created and updated dates, a lob hash
 * and an identity set for the tree. Properties added below it are registered in that set when
 * their bundle is set, and contains and getAll read the set. deepcopy builds a new root in two
 * steps: it copies every non-ref field, then copyRefs rebuilds the refs by path, so the copy's
 * refs point into the copy. An id of 0 marks a bundle that has not been saved.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.exception.OblevikBundleException;
import io.oblevik.runtime.helper.BundleWalker;
import io.oblevik.runtime.helper.IdentitySet;
import io.oblevik.runtime.helper.PropertyVisitor;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.EntityType;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class Bundle extends EntityProperty {

    private final BundleDef def;
    /**
     * Filled by IdentityScanner as properties are added under this bundle; its current size
     * presizes the identity set of a deep copy.
     */
    private final IdentitySet identitySet;

    private int revision;
    private Date created;
    private Date updated;
    private int lobHash;


    public Bundle(BundleDef def) {
        // Uses the id-less super constructor, so the id stays 0 and isNotSaved is true until setId
        // is called.
        super(def);
        this.def = def;
        // With bundle pointing at itself, this is the bundle that EntityProperty.add hands to each
        // child it attaches.
        this.bundle = this;
        this.state = EntityState.PERSISTENT;
        identitySet = new IdentitySet();
    }

    public Bundle(BundleDef def, long id) {
        // Defaults to revision 0 and an identity set expected to hold 64 entries.
        this(def, id, 0, 64);
    }

    public Bundle(BundleDef def, long id, int revision) {
        this(def, id, revision, 64);
    }

    public Bundle(BundleDef def, long id, int revision, int identitySetExpectedSize) {
        super(id, def);
        this.def = def;
        this.bundle = this;
        this.state = EntityState.PERSISTENT;
        this.revision = revision;
        identitySet = new IdentitySet(identitySetExpectedSize);
    }

    @Override
    public Bundle add(String name, Property prop) {
        super.add(name, prop);
        return this;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setLobHash(int lobHash) {
        this.lobHash = lobHash;
    }

    public int getLobHash() {
        return lobHash;
    }

    public BundleDef getDef() {
        return def;
    }

    public boolean isNotSaved() {
        // 0 is the unsaved marker; any other id, negative ones included, counts as saved.
        return id == 0;
    }

    public boolean isSaved() {
        return id != 0;
    }

    public Property create(String type) {
        // Looks the name up in the bundle definition and returns a new, unattached entity of that
        // type; an unknown name throws OblevikBundleException rather than returning null.
        EntityType entityType = def.findType(type);
        if (entityType != null) {
            return new EntityProperty(entityType);
        } else {
            throw new OblevikBundleException("unknown type: " + type);
        }
    }

    public IdentitySet identitySet() {
        return identitySet;
    }

    public boolean contains(Property prop) {
        return identitySet.contains(prop);
    }

    public Set<Property> getAll() {
        return identitySet.getAll();
    }

    @Override
    public Bundle deepcopy(boolean resetIds) {
        // With resetIds the copy gets id 0, and deepcopyInternalFields zeroes the ids of the
        // copied children too.
        Bundle copy = new Bundle(def,
                resetIds ? 0 : id,
                revision,
                identitySet.size());
        // The dates are copied into new Date objects, so changing one bundle's timestamps leaves
        // the other's alone.
        copy.setCreated(copy(created));
        copy.setUpdated(copy(updated));
        copy.setLobHash(lobHash);
        copy.setState(state);

        // Order matters: every field must exist in the copy before copyRefs resolves the ref paths
        // against it.
        deepcopyInternalFields(copy, resetIds);
        copyRefs(copy);

        return copy;
    }

    @Override
    public Bundle deepcopy() {
        return deepcopy(true);
    }

    private Date copy(Date d) {
        return d != null ? new Date(d.getTime()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Bundle)) {
            return false;
        }
        // Equal fields are not enough: a bundle with the same content but another id or revision
        // is unequal.
        if (!super.equals(o)) {
            return false;
        }

        Bundle other = (Bundle) o;
        return id == other.id && revision == other.revision;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (def != null ? def.hashCode() : 0);
        result = 31 * result + revision;
        result = 31 * result + Long.hashCode(id);
        return result;
    }

    public void walk(PropertyVisitor visitor) {
        BundleWalker.walk(this, visitor);
    }

    @Override
    public Property remove() {
        // The root cannot be detached, so removal is refused outright.
        throw new UnsupportedOperationException("Bundle (root) cannot be removed");
    }

    @Override
    public String print() {
        StringBuilder sb = new StringBuilder(64);
        // Prints a header at level 0, then each top-level field at level 1, with its name as both
        // prefix and suffix.
        write(sb, 0, "Bundle[id=", id, ", revision=", revision, "]");
        for (Map.Entry<String, Property> entry : fields.entrySet()) {
            String name = entry.getKey();
            Property prop = entry.getValue();
            prop.print(sb, 1, name, name);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Bundle[id=" + id + ", revision=" + revision + ", fields=" + fields.keySet() + ']';
    }
}
