/*
 * Holds a numbered list of sandbox entities, finds one by name and can sort entities and their
 * attributes alphabetically in place. The list is a fresh copy of the caller's collection, but the
 * entity objects in it are shared.
 */
package io.oblevik.runtime.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

@Getter
public class GmoSandbox {

    private final int sandboxId;
    private final List<GmoSandboxEntity> entities;

    public GmoSandbox(int sandboxId, Collection<GmoSandboxEntity> entities) {
        this.sandboxId = sandboxId;
        this.entities = new ArrayList<>(entities);
    }

    /**
     * The match is exact and case-sensitive. The first entity with that name wins, and the result
     * is empty if none matches.
     */
    public Optional<GmoSandboxEntity> getEntity(String type) {
        for (GmoSandboxEntity entity : entities) {
            if (entity.getName().equals(type)) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    public void sort() {

        // Ordering ignores case, so "address" sorts before "Person". List.sort is stable, so names
        // that differ only in case keep their current relative order.
        entities.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        for (GmoSandboxEntity entity : entities) {
            entity.getAttributes().sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        }

    }

    @Override public String toString() {
        return "GmoSandbox[sandboxId=" + getSandboxId() + ", #entities=" + getEntities().size() + "]";
    }

}
