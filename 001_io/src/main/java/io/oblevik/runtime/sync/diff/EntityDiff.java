/*
 * Collects the changed values of one entity, known by its type and id. Each addValueDiff call
 * appends a ValueDiff in call order. toString prints the type name, the id and each change as
 * "name: prev -> next".
 */
package io.oblevik.runtime.sync.diff;

import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.PropertyDef;
import io.oblevik.runtime.model.value.ValueProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Changed simple values of one entity between two versions of a bundle.
 */
@Getter
public class EntityDiff {

    private final EntityType type;
    private final long id;
    /**
     * Kept in the order of addValueDiff calls. There is no check for repeated names, so adding the
     * same property twice lists it twice.
     */
    private final List<ValueDiff> valueDiffs = new ArrayList<>();

    public EntityDiff(EntityType type, long id) {
        this.type = type;
        this.id = id;
    }

    public void addValueDiff(PropertyDef def, String name, ValueProperty prev, ValueProperty next) {
        valueDiffs.add(new ValueDiff(def, name, prev, next));
    }

    @Override
    public String toString() {
        // For example, type Risk with id 5 and one change of code from A to B prints
        // "EntityDiff[Risk#5, [code: A -> B]]".
        return "EntityDiff[" + type.getName() + '#' + id + ", " + valueDiffs + "]";
    }

    /**
     * One changed value; either side may be null when the property is missing there.
     */
    @Getter
    public static class ValueDiff {

        private final PropertyDef def;
        private final String name;
        private final ValueProperty prev;
        private final ValueProperty next;

        ValueDiff(PropertyDef def, String name, ValueProperty prev, ValueProperty next) {
            this.def = def;
            this.name = name;
            this.prev = prev;
            this.next = next;
        }

        @Override
        public String toString() {
            return name + ": " + text(prev) + " -> " + text(next);
        }

        private static String text(ValueProperty v) {
            // A missing side appears as the text "null" once concatenated, e.g. "code: null -> B"
            // for a property present only in the next version.
            return v != null ? v.getString() : null;
        }
    }
}
