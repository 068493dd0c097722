/*
 * Decides which parts of a bundle's property tree are kept, by walking it depth first from the
 * bundle itself as the root entity. Entities and collections that hold persistent data get mark()
 * called on them. The rest are queued in this instance's transientProperties list. Callers must
 * run mark first and then removeTransients on the returned marker to delete what was queued. An
 * entity is kept when it is persistent itself, has a positive id, has a persistent value field, or
 * contains a kept entity or a non-empty collection.
 */
package io.oblevik.runtime.helper;

import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.model.value.CollectionProperty;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Property;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PersistenceMarker
{
    /**
     * Filled only while mark runs; each marker holds the result of one bundle.
     */
    private List<Property> transientProperties = new ArrayList<>();

    /**
     * Instances come only from mark, so the list always matches one completed walk.
     */
    private PersistenceMarker()
    {
    }

    /**
     * marks bundle properties as persistent
     * 
     * @param b parameter bundle to be marked/transformed
     * @return marker holding properties collected as transient
     */
    public static PersistenceMarker mark(final Bundle b)
    {
        log.debug("marking bundle with id:{}", b.getId());
        Instant startTime = Instant.now();
        
        PersistenceMarker marker = new PersistenceMarker();
        marker.markEntity(b);
        
        log.debug("bundle id:{} marked, time:{} ms", b.getId(), Duration.between(startTime, Instant.now()));
        
        return marker;
    }

    /**
     * Nested entities are queued before their parents, so removal runs from the deepest level
     * upward.
     */
    public void removeTransients()
    {
        for (Property p : transientProperties)
        {
            log.trace("removing transient property with id:{}, name:{}, type:{}", p.getId(), p.getName(), p.getTypeCode());
            p.remove();
        }
    }
    
    private boolean markEntity(final EntityProperty ep)
    {
        // Starts from the entity's own state; the field loop can only turn it to true.
        boolean sync = ep.isPersistent() || ep.getId() > 0;
        
        log.trace("entity id:{}, name:{}, type:{}, sync status:{}", ep.getId(), ep.getName(), ep.getTypeCode(), sync);

        for (final Property p : ep.getFields().values())
        {
            if (p.isValue() && p.isPersistent())
            {
                log.trace("found value property with id:{}, name:{}, type:{} changing sync to true", p.getId(), p.getName(), p.getTypeCode());
                sync = true;
            }
            if (p.isEntity())
            {
                // Uses |= rather than || so the nested entity is always walked and marked, even
                // when sync is already true.
                sync |= markEntity(p.asEntity());
            }

            if (p.isCollection())
            {
                // A collection counts only when it is non-empty, so one empty collection field
                // does not keep its owner.
                sync |= markCollection(p.asCollection()); //beginning of the recursion step of a collection
            }
        }
        
        if(sync)
        {
            log.trace("marking entity with id:{}", ep.getId());
            ep.mark();
        }
        else
        {
            toRemove(ep);
        }
        
        return sync;
    }

    private boolean markCollection(final CollectionProperty cp)
    {
        // An empty collection is queued as transient and reported as not persistent to its owner.
        if (cp.size() == 0)
        {
            log.trace("empty collection, type:{}, adding to transient collection", cp.getTypeCode());
            toRemove(cp);
            return false;
        }

        log.trace("marking collection with id:{}, type:{} as persistent by definition", cp.getId(), cp.getTypeCode());
        cp.mark();
        for (Property e : cp.getList())
        {
            if (!e.isEntity())
            {
                log.trace("property with id:{}, name:{}, type:{} is not entity, skipping", e.getId(), e.getName(), e.getTypeCode());
                continue;
            }
            
            EntityProperty entity = e.asEntity();

            log.trace("marking entity:{}, type:{} in collection as persistent by definition", entity.getId(), entity.getTypeCode());
            // The element is marked before its fields are checked. markEntity may still queue it
            // as transient if nothing inside persists. Its result does not change this collection,
            // which is already kept.
            entity.mark();
            
            markEntity(entity);
        }
        
        return true;
    }
    
    private void toRemove(final Property ep)
    {
        log.trace("marking property id:{}, name:{}, type:{} to remove as transient", ep.getId(), ep.getName(), ep.getTypeCode());
        transientProperties.add(ep);
    }
}
