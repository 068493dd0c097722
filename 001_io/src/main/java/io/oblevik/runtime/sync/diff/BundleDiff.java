/*
 * Turns the insert, delete and update lists of a SyncActions into a diff. Inserts and deletes are
 * copied as they are. Each update pair of previous and next entity becomes an EntityDiff listing
 * the simple-typed properties whose values differ. The getters return the internal lists
 * themselves, and toString prints the counts followed by the non-empty lists.
 */
package io.oblevik.runtime.sync.diff;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.PropertyDef;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.ValueProperty;
import io.oblevik.runtime.sync.BundleSynchronizer;
import io.oblevik.runtime.sync.SyncActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BundleDiff {

    /**
     * One comparator shared by all instances, used only to decide whether two property values
     * differ.
     */
    private static BundleSynchronizer synchronizer = new BundleSynchronizer();

    private final List<EntityProperty> toInsert;

    private final List<EntityProperty> toDelete;

    private final List<EntityDiff> toUpdate;

    public BundleDiff(SyncActions sync) {
        toInsert = new ArrayList<>(sync.getToInsert());
        toDelete = new ArrayList<>(sync.getToDelete());
        // Update lists are paired by position, so the previous and next lists must be in the same
        // entity order.
        toUpdate = toEntityDiff(sync.getToUpdatePrev(), sync.getToUpdate());
    }

    /**
     * Builds one EntityDiff per index of prevList; nextList needs at least as many elements,
     * otherwise get throws IndexOutOfBoundsException.
     */
    private List<EntityDiff> toEntityDiff(List<EntityProperty> prevList, List<EntityProperty> nextList) {
        int size = prevList.size();
        List<EntityDiff> diffList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            EntityProperty prev = prevList.get(i);
            EntityProperty next = nextList.get(i);
            diffList.add(diff(prev, next));
        }
        return diffList;
    }

    private static EntityDiff diff(EntityProperty prev, EntityProperty next) {
        // Entity type and id come from the previous entity only; the next entity is read purely by
        // property name.
        EntityType def = prev.getType().getCompoundType();
        EntityDiff result = new EntityDiff(def, prev.getId());
        for (Map.Entry<String, PropertyDef> e : def.getProps().entrySet()) {
            String propName = e.getKey();
            PropertyDef propDef = e.getValue();
            // Only simple-typed properties are compared, so other properties never appear in the
            // diff. An entity with no differing values still yields an empty EntityDiff rather
            // than being skipped.
            if (propDef.isSimpleType()) {
                ValueProperty v1 = prev.getValue(propName);
                ValueProperty v2 = next.getValue(propName);
                if (synchronizer.diff(v1, v2)) {
                    result.addValueDiff(propDef, propName, v1, v2);
                }
            }
        }
        return result;
    }

    public List<EntityProperty> getEntitiesToInsert() {
        return toInsert;
    }

    public List<EntityProperty> getEntitiesToDelete() {
        return toDelete;
    }

    public List<EntityDiff> getEntitiesToUpdate() {
        return toUpdate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("BundleDiff[");
        sb.append("insert:").append(toInsert.size());
        sb.append(", update:").append(toUpdate.size());
        sb.append(", delete:").append(toDelete.size());
        printInsert(sb, toInsert, "toInsert");
        printUpdate(sb, toUpdate, "toUpdate");
        // Deleted entities are printed the same way as inserted ones, through printInsert.
        printInsert(sb, toDelete, "toDelete");
        sb.append(']');
        return sb.toString();
    }

    private static void printUpdate(StringBuilder sb, List<EntityDiff> list, String title) {
        if (!list.isEmpty()) {
            sb.append(Printer.print(list, title));
        }
    }

    private static void printInsert(StringBuilder sb, List<EntityProperty> list, String name) {
        if (!list.isEmpty()) {
            sb.append(Printer.print(list, name, 100, o -> ((EntityProperty) o).printValues()));
        }
    }
}
