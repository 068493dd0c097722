/*
 * Defines the root entity type of a bundle, with the bundle's tuple definitions, an optional root
 * tuple definition and the entity types reachable from it. done() or done(values) must run after
 * the tuple definitions are set: it builds the name-keyed lookup maps that findType and
 * getTupleDef read. The root tuple definition is kept apart from those maps and is only returned
 * by getTupleDef when checkRoot is true. Its field count is reported as the bundle's extra fields.
 */
package io.oblevik.runtime.model.def;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BundleDef extends EntityType {

    public static final String BUNDLE_DEF_NAME = "Bundle";

    private TupleDef rootTupleDef;

    private List<TupleDef> tupleDefs;

    /**
     * Keyed by each tuple definition's entity name. If two share a name, the later one in
     * tupleDefs wins.
     */
    private Map<String, TupleDef> tupleDefMap;

    private List<EntityType> entityTypes;

    private Map<String, EntityType> entityTypeMap;


    public BundleDef() {
        super(BUNDLE_DEF_NAME);
    }

    public BundleDef(String name) {
        super(name);
    }

    @Override
    public BundleDef add(String propertyName, PropertyDef prop) {
        super.add(propertyName, prop);
        return this;
    }

    public List<TupleDef> getTupleDefs() {
        return tupleDefs;
    }

    public void setTupleDefs(Collection<TupleDef> tupleDefs) {
        this.tupleDefs = new ArrayList<>(tupleDefs);
    }

    public BundleDef done() {
        Set<EntityType> all = new HashSet<>();
        // Fills a fresh set through the inherited scan. The set's iteration order is unspecified,
        // so which type wins a duplicate name in done(values) is unspecified too.
        scanForEntityTypes(all, false);
        return done(all);
    }

    /**
     * Rebuilds both lookup maps from scratch each time it is called, so a second call replaces all
     * earlier lookups.
     */
    public BundleDef done(Collection<EntityType> values) {
        entityTypes = new ArrayList<>(values);

        entityTypeMap = new HashMap<>();
        for (EntityType t: entityTypes) {
            entityTypeMap.put(t.getName(), t);
        }

        // With no tuple definitions set, an empty list is used so the loop and getTupleDefs still
        // work.
        if (tupleDefs == null) tupleDefs = new LinkedList<>();

        tupleDefMap = new HashMap<>();
        for (TupleDef tdef : tupleDefs) {
            tupleDefMap.put(tdef.getEntityName(), tdef);
        }
        return this;
    }

    public List<EntityType> getAllEntityTypes() {
        return entityTypes;
    }

    /**
     * Only usable after done(). Before that entityTypeMap is null and this call fails.
     */
    public EntityType findType(String typeName) {
        return entityTypeMap.get(typeName);
    }

    public void setRootTupleDef(TupleDef rootTupleDef) {
        this.rootTupleDef = rootTupleDef;
    }

    public TupleDef getTupleDef(String typeName) {
        return getTupleDef(typeName, false);
    }

    /**
     * The root tuple definition is matched by entity name before the map is consulted. Without
     * checkRoot it is never returned, even for its own name.
     */
    public TupleDef getTupleDef(String typeName, boolean checkRoot) {
        if (checkRoot && Objects.nonNull(rootTupleDef) && StringUtils.equals(typeName, rootTupleDef.getEntityName())) {
            return rootTupleDef;
        }

        // Returns null before done() has built the map, and also for unknown names.
        return tupleDefMap != null ? tupleDefMap.get(typeName) : null;
    }

    public TupleDef getRootTupleDef() {
        return rootTupleDef;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    public boolean hasExtraFields() {
        return rootTupleDef != null && rootTupleDef.getFieldCount() > 0;
    }

    public int getExtraFieldsCnt() {
        return rootTupleDef != null ? rootTupleDef.getFieldCount() : 0;
    }

    @Override
    public String toString() {
        return "BundleDef[" + props.keySet() + "]";
    }
}
