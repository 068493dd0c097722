/*
 * Walks a bundle once, in the constructor, and sorts what the visitor reports into a list of
 * references, a list of non-root entities and an index of the saved entities by id. Nothing is
 * added after construction, and the getters return the lists themselves rather than copies.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.helper.PropertyVisitor;
import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.model.value.ElementType;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Property;
import io.oblevik.runtime.model.value.RefProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities (all but the root) and references of one bundle, found by walking it. Saved entities
 * can be looked up by id; unsaved ones (id 0) are only listed. A null bundle has none.
 */
class SyncData {

    private final List<EntityProperty> entities = new ArrayList<>();
    private final Map<Long, EntityProperty> entitiesById = new HashMap<>();
    private final List<RefProperty> refs = new ArrayList<>();

    SyncData(Bundle bundle) {
        if (bundle != null) {
            bundle.traverse(new PropertyVisitor() {
                @Override
                public void visit(Property p, ElementType type) {
                    // References are tested first, so a property that is a reference is never also
                    // recorded as an entity.
                    if (p.isRef()) {
                        refs.add(p.asRef());
                    } else if (p.isEntity() && !p.isRoot()) {
                        EntityProperty entity = p.asEntity();
                        entities.add(entity);
                        // An entity with id 0 stays only in the list, so hasEntity(0) is false and
                        // getEntity(0) is null. If two entities share a non-zero id, the one
                        // visited later replaces the earlier in the map, while both stay in the
                        // list.
                        if (entity.getId() != 0) {
                            entitiesById.put(entity.getId(), entity);
                        }
                    }
                }
            });
        }
    }

    List<EntityProperty> getEntities() {
        return entities;
    }

    List<RefProperty> getRefs() {
        return refs;
    }

    /**
     * Gives null for an id that is not in the map, including 0.
     */
    EntityProperty getEntity(long id) {
        return entitiesById.get(id);
    }

    boolean hasEntity(long id) {
        return entitiesById.containsKey(id);
    }

    @Override
    public String toString() {
        return "SyncData[entities:" + entities.size() + ", refs:" + refs.size() + "]";
    }
}
