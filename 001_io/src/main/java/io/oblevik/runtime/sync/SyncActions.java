package io.oblevik.runtime.sync;

import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.RefProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Result of comparing two bundles: entities to insert, delete and update, and the references of
 * the newer bundle. The update lists are paired by index: the i-th entry of toUpdatePrev is the
 * older version of the i-th entry of toUpdate.
 */
@Getter
public class SyncActions {

    private final List<EntityProperty> toInsert = new ArrayList<>();
    private final List<EntityProperty> toDelete = new ArrayList<>();
    private final List<EntityProperty> toUpdate = new ArrayList<>();
    private final List<EntityProperty> toUpdatePrev = new ArrayList<>();
    private final List<RefProperty> toRef = new ArrayList<>();

    public void toInsert(EntityProperty entity) {
        toInsert.add(entity);
    }

    public void toDelete(EntityProperty entity) {
        toDelete.add(entity);
    }

    public void toUpdate(EntityProperty prev, EntityProperty next) {
        toUpdatePrev.add(prev);
        toUpdate.add(next);
    }

    public void toRef(RefProperty ref) {
        toRef.add(ref);
    }

    @Override
    public String toString() {
        return "SyncActions[insert:" + toInsert.size() + ", update:" + toUpdate.size()
                + ", delete:" + toDelete.size() + ", refs:" + toRef.size() + "]";
    }
}
