/*
 * Converts in both directions between a sandbox and a bundle definition. createDef walks entities
 * and attributes in list order and feeds them to a DefinitionBuilder, deriving each entity's
 * persistence from its attributes. createSandbox reads every entity type plus the bundle's root
 * definition, and picks a persistence binding code for each property from the transient flags and
 * the tuple mapping. Calling createSandbox without an id gives sandbox id 0.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.config.DefinitionBuilder;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.EntityTypeState;
import io.oblevik.runtime.model.def.PropertyDef;
import io.oblevik.runtime.model.def.TupleDef;
import io.oblevik.runtime.model.def.TuplePropertyDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SandboxConverter {

    public BundleDef createDef(GmoSandbox sandbox) {
        return createDef(sandbox.getEntities());
    }

    public BundleDef createDef(Collection<GmoSandboxEntity> sandboxEntities) {
        DefinitionBuilder builder = new DefinitionBuilder();
        for (GmoSandboxEntity entity : sandboxEntities) {
            builder.startEntity(entity.getName(), entity.getTableName().orElse(null), entity.isRoot());
            builder.setEntityDescription(entity.getDesc());
            // The entity is persistent when any one of its attributes is.
            builder.setEntityPersistence(entity.isPersistent() ? EntityTypeState.PERSISTENT : EntityTypeState.TRANSIENT);
            for (GmoSandboxAttribute attr : entity.getAttributes()) {
                String type = attr.getType();
                builder.setAttr(attr.getName(), attr.isCollection(), type);
                if (attr.isColumnMapping() && attr.isSimpleType() && !attr.isCollection()) { // only simple type attrs can be mapped to a column (one-to-one)
                    // Without a stored column name the attribute name is used, so a mapped
                    // attribute "age" with no column name maps to column "age".
                    builder.setColumnMapping(columnName(attr), type, attr.getName());
                }
                builder.setAttrDescription(attr.getName(), attr.getDescription());
                builder.setAttrPersistence(attr.getName(), attr.getPersistentState());
            }
        }
        return builder.build();
    }

    public GmoSandbox createSandbox(BundleDef def) {
        return createSandbox(def, 0);
    }

    public GmoSandbox createSandbox(BundleDef def, int sandboxId) {
        List<GmoSandboxEntity> entities = new ArrayList<>();
        // Each entity gets its table from the tuple definition registered under the entity's own
        // name.
        for (EntityType type: def.getAllEntityTypes()) {
            String name = type.getName();
            // This may be null. The entity then has no table, and its persistent attributes get
            // GENERIC or YES.
            TupleDef mapping = def.getTupleDef(name);
            GmoSandboxEntity entity = createSandboxEntity(type, mapping);
            entities.add(entity);
        }
        // The bundle definition itself is passed as an EntityType and is added last as one more
        // entity, mapped by the root tuple definition.
        GmoSandboxEntity root = createSandboxEntity(def, def.getRootTupleDef());
        entities.add(root);
        return new GmoSandbox(sandboxId, entities);
    }

    private GmoSandboxEntity createSandboxEntity(EntityType type, TupleDef mapping) {
        String tableName = mapping != null ? mapping.getTableName() : null;
        // Ids are not read from the definition, so entities and attributes built here all have id
        // 0.
        GmoSandboxEntity entity = new GmoSandboxEntity(0, type.getName(), type.getDescription(), tableName, type.isRoot());
        for (Map.Entry<String, PropertyDef> entry: type.getProps().entrySet()) {
            String attrName = entry.getKey();
            PropertyDef attrDef = entry.getValue();
            GmoSandboxAttribute attr = createSandboxAttr(type, attrName, attrDef, mapping);
            entity.addAttribute(attr);
        }
        return entity;
    }

    private GmoSandboxAttribute createSandboxAttr(EntityType type, String attrName, PropertyDef attrDef, TupleDef mapping) {
        GmoSandboxAttribute attr = new GmoSandboxAttribute();
        // The same type code becomes either the simple or the entity type, depending on which flag
        // the PropertyDef reports.
        String attrType = attrDef.getType().getCode();
        attr.setName(attrName);
        attr.setDescription(attrDef.getDescription());
        attr.setSimpleType(attrDef.isSimpleType() ? attrType : null);
        attr.setEntityType(attrDef.isEntityType() ? attrType : null);
        attr.setCollection(attrDef.isCollection());
        // configure persistence
        if (attrDef.isTransient() || type.isTransient()) {
            // A transient type makes all of its attributes NO, even those that are not transient
            // themselves.
            attr.setGmoBinding(SandboxAttrGmoPersistence.NO.name());
        } else {        // persistent attribute
            if (mapping == null) {
                // For example, with no mapping a persistent simple attribute gets GENERIC and an
                // attribute referring to another entity gets YES.
                attr.setGmoBinding(attr.isSimpleType() ? SandboxAttrGmoPersistence.GENERIC.name() : SandboxAttrGmoPersistence.YES.name());
            } else {
                TuplePropertyDef columnMapping = mapping.getProperty(attrName);
                if (attrDef.isEntityType() || attrDef.isCollection()) {     // table mapping with foreign key
                    attr.setGmoBinding(SandboxAttrGmoPersistence.YES.name());
                } else if (columnMapping != null) {
                    // For example, a simple attribute "name" whose tuple property has column
                    // NAME_COL gets DB_COLUMN, the mapping flag and column NAME_COL. A simple
                    // attribute absent from the mapping falls through to GENERIC below.
                    attr.setColumnMapping(true);
                    attr.setColumnName(columnMapping.getColumn());
                    attr.setGmoBinding(SandboxAttrGmoPersistence.DB_COLUMN.name());
                } else {
                    attr.setGmoBinding(SandboxAttrGmoPersistence.GENERIC.name());
                }
            }
        }
        return attr;
    }

    private String columnName(GmoSandboxAttribute attr) {
        return attr.getColumnName() != null ? attr.getColumnName() : attr.getName();
    }

}
