/*
 * Collects entity and attribute records through setters and turns them into runtime definitions in
 * build. Every setter works on the entity started last, so startEntity must come before any
 * description, persistence, attribute or column call, and the attribute-level setters also need
 * setAttr for that name first. build makes two passes over the same list: the first creates one
 * type per entity, so that the second pass can resolve attribute types by name whatever the
 * definition order, then adds properties and table mappings.
 */
package io.oblevik.runtime.config;

import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.EntityTypeState;
import io.oblevik.runtime.model.def.PropertyDef;
import io.oblevik.runtime.model.def.TupleDef;
import io.oblevik.runtime.model.def.TuplePropertyDef;
import io.oblevik.runtime.model.def.TypeDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects entity and attribute definitions in the order they are given and builds the
 * {@link BundleDef}. An attribute type naming an entity of the same definition is compound (the
 * entity may be defined later); any other type is simple. Every entity defined, reachable from
 * the root or not, is a type of the bundle. Without a root entity the bundle is an empty one named
 * {@link BundleDef#BUNDLE_DEF_NAME}.
 */
public class DefinitionBuilder {

    /**
     * Entities in the order they were started; build walks this list twice and keeps that order
     * for properties, tuple definitions and the non-root types.
     */
    private final List<EntityData> entities = new ArrayList<>();
    /**
     * The entity every setter writes to: null until the first startEntity and replaced by each
     * later one, so no setter can return to an earlier entity.
     */
    private EntityData current;

    public void startEntity(String name, String table, boolean root) {
        current = new EntityData(name, table, root);
        entities.add(current);
    }

    public void setEntityDescription(String description) {
        current().description = description;
    }

    public void setEntityPersistence(EntityTypeState state) {
        current().state = state;
    }

    /**
     * Setting the same name again replaces the record, dropping any description or persistence
     * already set, while LinkedHashMap keeps the name at its first position.
     */
    public void setAttr(String name, boolean collection, String type) {
        current().attrs.put(name, new AttrData(collection, type));
    }

    /**
     * Throws IllegalStateException unless setAttr has already recorded this name on the current
     * entity.
     */
    public void setAttrDescription(String name, String description) {
        attr(name).description = description;
    }

    public void setAttrPersistence(String name, EntityTypeState state) {
        attr(name).state = state;
    }

    /**
     * The arguments reach TuplePropertyDef as name, type, column, the reverse order of this
     * method's first and last parameters; mappings are kept in call order.
     */
    public void setColumnMapping(String column, String type, String name) {
        current().columns.add(new TuplePropertyDef(name, type, column));
    }

    public BundleDef build() {
        // Stays null unless some entity was started as root.
        BundleDef bundleDef = null;
        Map<String, EntityType> types = new HashMap<>();
        List<EntityType> nonRootTypes = new ArrayList<>();
        for (EntityData e : entities) {
            // First pass: one type per entity, keyed by name, so the second pass can find any of
            // them.
            EntityType type = e.root ? new BundleDef(e.name) : new EntityType(e.name);
            if (e.root) {
                bundleDef = (BundleDef) type;
            } else {
                nonRootTypes.add(type);
            }
            type.setDescription(e.description);
            type.setState(e.state);
            types.put(e.name, type);
        }
        if (bundleDef == null) {
            bundleDef = new BundleDef();
        }

        List<TupleDef> tupleDefs = new ArrayList<>();
        for (EntityData e : entities) {
            EntityType type = types.get(e.name);
            for (Map.Entry<String, AttrData> entry : e.attrs.entrySet()) {
                AttrData a = entry.getValue();
                // For example, an attribute of type Address becomes compound when an entity named
                // Address was started, and a type such as STRING that names no entity stays
                // simple.
                EntityType compound = types.get(a.type);
                TypeDef typeDef = compound != null ? TypeDef.buildCompoundType(compound) : TypeDef.buildSimpleType(a.type);
                PropertyDef prop = new PropertyDef(typeDef, a.collection);
                prop.setDescription(a.description);
                // An attribute of a transient entity is transient, as DefinitionPrinter leaves it unmarked.
                prop.setState(e.state == EntityTypeState.TRANSIENT ? e.state : a.state);
                type.add(entry.getKey(), prop);
            }
            // A tuple definition needs a table or at least one column; an entity with neither gets
            // none. The root's tuple goes to the bundle apart from the others.
            if (e.table != null || !e.columns.isEmpty()) {
                TupleDef tupleDef = new TupleDef(e.name, e.table);
                e.columns.forEach(tupleDef::add);
                if (e.root) {
                    bundleDef.setRootTupleDef(tupleDef);
                } else {
                    tupleDefs.add(tupleDef);
                }
            }
        }
        bundleDef.setTupleDefs(tupleDefs);
        // done receives the non-root types in definition order; the root type is not among them.
        return bundleDef.done(nonRootTypes);
    }

    /**
     * Guards every setter except startEntity against calls made before any entity exists.
     */
    private EntityData current() {
        if (current == null) {
            throw new IllegalStateException("no entity started: an attribute must follow a 'def' line");
        }
        return current;
    }

    private AttrData attr(String name) {
        AttrData attr = current().attrs.get(name);
        if (attr == null) {
            // current is non-null here, since current() above would already have thrown.
            throw new IllegalStateException("unknown attribute " + name + " of entity " + current.name);
        }
        return attr;
    }

    /**
     * Mutable record of one entity, kept until build; persistence is PERSISTENT unless a
     * persistence call changes it.
     */
    private static class EntityData {
        private final String name;
        private final String table;
        private final boolean root;
        private String description;
        private EntityTypeState state = EntityTypeState.PERSISTENT;
        /**
         * Insertion-ordered, so properties are added to the type in the order of the setAttr
         * calls.
         */
        private final Map<String, AttrData> attrs = new LinkedHashMap<>();
        private final List<TuplePropertyDef> columns = new ArrayList<>();

        EntityData(String name, String table, boolean root) {
            this.name = name;
            this.table = table;
            this.root = root;
        }
    }

    /**
     * Mutable record of one attribute; type holds the raw type name, which is resolved only in
     * build.
     */
    private static class AttrData {
        private final boolean collection;
        private final String type;
        private String description;
        private EntityTypeState state = EntityTypeState.PERSISTENT;

        AttrData(boolean collection, String type) {
            this.collection = collection;
            this.type = type;
        }
    }
}
