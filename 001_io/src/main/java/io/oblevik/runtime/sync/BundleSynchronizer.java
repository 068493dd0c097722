/*
 * Compares two bundles and returns the actions that turn the previous one into the next one. Next
 * entities whose id is 0 or absent from prev become inserts. Prev entities missing from next
 * become deletes, and those whose owner, name or simple-typed values differ become updates. Every
 * reference in next is added as a ref action. Entities are matched by id through SyncData, so eq
 * is only called on pairs that share an id.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.PropertyDef;
import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.RefProperty;
import io.oblevik.runtime.model.value.ValueProperty;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Bundle synchronizer.
 */

@Slf4j
public class BundleSynchronizer {

    /**
     * Either bundle may be null; getId and print guard against it, and the rest depends on how
     * SyncData handles a null bundle.
     */
    public SyncActions diff(Bundle prev, Bundle next) {

        log.debug("starting diff between 2 bundles, previous id:{}, next id:{}",getId(prev), getId(next));
        Instant startTime = Instant.now();
        boolean enabledTrace = log.isTraceEnabled();
        if (enabledTrace) {
            log.trace("enter diff \n prev={} \n next={}", print(prev), print(next));
        }

        SyncData prevData = new SyncData(prev);
        SyncData nextData = new SyncData(next);
        if (enabledTrace) {
            log.trace("prev data: {}", prevData);
            log.trace("next data: {}", nextData);
        }

        SyncActions sync = new SyncActions();

        // Insert pass over next; it only looks up ids in prev, so it cannot detect updates or
        // deletes.
        for (EntityProperty ep : nextData.getEntities()) {
            findEntitiesToInsert(ep, prevData, sync);
        }

        // Delete/update pass over prev; entities present only in next were already handled by the
        // insert pass.
        for (EntityProperty prevEntity : prevData.getEntities()) {
            findModifiedEntities(prevEntity, nextData, sync);
        }

        // References are copied from next unconditionally, without comparing them to prev.
        for (RefProperty ref : nextData.getRefs()) {
            log.trace("adding reference entity, id:{}", ref.getId());
            sync.toRef(ref);
        }

        log.debug("diff ended");
        if (enabledTrace) {
            log.trace("execution time:{} ms", Duration.between(startTime, Instant.now()));
            log.trace("sync result:{}", sync);
        }

        return sync;
    }

    private Long getId(Bundle bundle) {
        return Objects.isNull(bundle) ? null : bundle.getId();
    }

    private void findModifiedEntities(EntityProperty prevEntity, SyncData nextData, SyncActions sync) {
        long id = prevEntity.getId();
        EntityProperty nextEntity = nextData.getEntity(id);
        if (nextEntity == null) {
            log.trace("deleting previous entity, id:{}", id);
            sync.toDelete(prevEntity);
        } else if (diff(prevEntity, nextEntity)) {
            log.trace("updating previous entity, id:{}", id);
            sync.toUpdate(prevEntity, nextEntity);
        } else {
            log.trace("there is no difference between previous entity:{} and current one", id);
        }
    }

    private void findEntitiesToInsert(EntityProperty ep, SyncData prevData, SyncActions sync) {
        long id = ep.getId();
        // An id of 0 is never looked up, so such an entity is always inserted, e.g. two new
        // entities with id 0 give two inserts.
        if (id != 0 && prevData.hasEntity(id)) {
            if (prevData.hasEntity(id)) {
                log.trace("previous entity contains entity with id:{}", id);
            } else {
                log.trace("entity id:{} different than 0", id);
            }
        } else {
            log.trace("inserting entity, id:{}", id);
            sync.toInsert(ep);
        }
    }

    public boolean eq(EntityProperty p1, EntityProperty p2) {
        // Entities with different ids or types are not comparable; this throws instead of
        // returning false, since callers pair entities by id.
        if (p1.getId() != p2.getId() || !p1.getType().equals(p2.getType())) {
            throw new OblevikRuntimeException("assert failed: incompatible entities, p1=" + p1 + ", p2=" + p2);
        }

        if (p1.getOwnerId() != p2.getOwnerId()) {
            return false;
        }
        if (!p1.getName().equals(p2.getName())) {
            return false;
        }

        // Only properties whose definition is a simple type are compared; other properties never
        // make two entities differ.
        EntityType def = p1.getType().getCompoundType();
        for (Map.Entry<String, PropertyDef> e : def.getProps().entrySet()) {
            String propName = e.getKey();
            PropertyDef propDef = e.getValue();
            if (propDef.isSimpleType()) {
                ValueProperty v1 = p1.getValue(propName);
                ValueProperty v2 = p2.getValue(propName);
                if (diff(v1, v2)) {
                    return false;
                }
            }
        }
        return true;
    }
    private boolean diff(EntityProperty p1, EntityProperty p2) {
        return !eq(p1, p2);
    }

    public boolean eq(ValueProperty v1, ValueProperty v2) {
        // Two empty values are equal and an empty and a non-empty value differ, e.g. a null
        // property and a holder holding "" compare equal.
        if (isEmpty(v1)) {
            return isEmpty(v2);
        } else if (isEmpty(v2)) {
            return isEmpty(v1);
        }

        ValueHolder h1 = v1.getValue();
        ValueHolder h2 = v2.getValue();

        // Non-empty values are equal when their holders compare as 0.
        return h1.compareTo(h2) == 0;
    }

    private boolean isEmpty(ValueProperty v) {
        ValueHolder holder = v != null ? v.getHolder() : null;
        // The checks short-circuit in order, so getString() is reached only after holder, isNull
        // and getValue show a value exists.
        return holder == null || holder.isNull() ||
                holder.getValue() == null ||
                holder.getString().length() == 0;
    }

    public boolean diff(ValueProperty v1, ValueProperty v2) {
        return !eq(v1, v2);
    }

    private String print(Bundle b) {
        return b != null ? b.print() : null;
    }
}
