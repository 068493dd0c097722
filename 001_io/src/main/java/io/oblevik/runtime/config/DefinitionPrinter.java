/*
 * Renders a BundleDef back into the text definition format: the root first, then the other entity
 * types sorted by name, each as a def line followed by its attributes sorted by name and a blank
 * line. print first runs prepare, which snapshots types and attributes into EntityData and
 * AttrData, taking table and column names from TupleDefs, and then writes them into one buffer. In
 * pretty mode every @desc is padded toward a column set by the widest attribute line of all
 * entities. The buffer, entity list and width are instance fields reset at the start of each
 * print.
 */
package io.oblevik.runtime.config;

import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.helper.StrUtil;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.EntityType;
import io.oblevik.runtime.model.def.PropertyDef;
import io.oblevik.runtime.model.def.TupleDef;
import io.oblevik.runtime.model.def.TuplePropertyDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefinitionPrinter {

    private final BundleDef def;
    /**
     * Built once in the constructor; the root's tuple definition is looked up separately through
     * getRootTupleDef.
     */
    private final Map<String, TupleDef> tupleDefMap = new HashMap<>();
    private final StringBuilder buf = new StringBuilder(1024);

    private boolean pretty;
    /**
     * Stays 0 unless pretty, which makes both padding checks fail, so no padding is added.
     */
    private int maxAttrLineLength;

    /**
     * The entity being filled during prepare; attr appends to it, so prepareHeader must run before
     * an entity's attributes are added.
     */
    private EntityData entity;
    private List<EntityData> entities = new ArrayList<>();

    /**
     * Constructor for printing out all types defined in definitions.
     */
    @Deprecated
    public DefinitionPrinter(BundleDef def) {
        this.def = def;
        // A later tuple definition with the same entity name replaces an earlier one.
        List<TupleDef> tupleDefs = def.getTupleDefs();
        for (TupleDef t : tupleDefs) {
            tupleDefMap.put(t.getEntityName(), t);
        }
    }

    public static DefinitionPrinter standardPrinter(BundleDef def) {
        return new DefinitionPrinter(def);
    }

    public static DefinitionPrinter prettyPrinter(BundleDef def) {
        final DefinitionPrinter definitionPrinter = standardPrinter(def);
        // Set after construction but before print, because prepare and the print methods read it.
        definitionPrinter.pretty = true;
        return definitionPrinter;
    }

    @Deprecated
    public String print(boolean pretty) {
        this.pretty = pretty;
        return print();
    }

    public String print() {
        // Clearing this state lets one printer be printed repeatedly without duplicated output.
        entities.clear();
        buf.setLength(0);
        maxAttrLineLength = 0;
        prepare();
        for (EntityData e : entities) {
            printEntity(e);

            for (AttrData a : e.attributes) {
                printAttr(a);
            }

            newline();
        }
        // trim drops the separators left after the last entity.
        return buf.toString().trim();
    }

    private void printEntity(EntityData e) {
        // The marker gets its own line; the parser keeps the transient state across that otherwise
        // blank line and applies it to the next def line.
        if (e.transientFlag) {
            buf.append(DefinitionKeyword.TOKEN_TRANSIENT);
            newline();
        }
        int len0 = buf.length();
        buf.append(DefinitionKeyword.TOKEN_DEF).append(' ').append(getTypeLabel(e));
        if (e.table != null) {
            buf.append(' ').append(DefinitionKeyword.TOKEN_TABLE).append(' ').append(e.table);
        }
        if (e.desc != null) {
            if (pretty) {
                int len = buf.length() - len0;
                // Example: widest attribute 20 gives maxAttrLineLength 23; "def Foo table foo" is
                // 17 long, 17 < 18, so one pad space plus the separator puts @desc at offset 19,
                // four columns left of attribute descriptions.
                if (len < (maxAttrLineLength - 5)) {
                    buf.append(StrUtil.repeat(' ', maxAttrLineLength - len - 5));
                }
            }
            buf.append(' ').append(DefinitionKeyword.TOKEN_DESC).append(' ').append(e.desc);
        }
        newline();
    }

    private void printAttr(AttrData a) {
        int len0 = buf.length();
        buf.append(DefinitionKeyword.TOKEN_ATTR_INDENT);
        // Inside a transient entity the marker is left off its attributes; otherwise it is printed
        // inline so the parser marks only this attribute.
        if (a.transientFlag && !a.entity.transientFlag) {
            buf.append(DefinitionKeyword.TOKEN_TRANSIENT).append(' ');
        }
        buf.append(a.name).append(' ').append(a.type);
        if (a.collection) {
            buf.append(DefinitionKeyword.TOKEN_MULTI);
        }
        if (a.column != null) {
            // Printed whenever a column mapping exists, even if it equals the attribute name.
            buf.append(' ').append(DefinitionKeyword.TOKEN_COLUMN).append(' ').append(a.column);
        }
        if (a.desc != null) {
            if (pretty) {
                int len = buf.length() - len0;
                // Example: with maxAttrLineLength 23 and a 10-character line, 12 pad spaces plus
                // the separator put @desc at offset 23.
                if (len < (maxAttrLineLength - 1)) {
                    buf.append(StrUtil.repeat(' ', maxAttrLineLength - len - 1));
                }
            }
            buf.append(' ').append(DefinitionKeyword.TOKEN_DESC).append(' ').append(a.desc);
        }
        newline();
    }

    private void prepare() {
        List<EntityType> all = def.getAllEntityTypes();
        List<EntityType> types = orderTypes(all);

        // The root is the BundleDef itself; orderTypes leaves root types out so it is not printed
        // twice.
        prepareEntity(def); // stash root first
        for (EntityType type : types) {
            prepareEntity(type);
        }

        if (pretty) {
            for (EntityData e : entities) {
                maxAttrLineLength = Math.max(maxAttrLineLength, e.maxAttrLen);
            }
            // Adds three columns so the longest attribute still gets a gap before its @desc.
            maxAttrLineLength += 3;
        }
    }

    private List<EntityType> orderTypes(List<EntityType> types) {
        List<EntityType> list = new ArrayList<>(types.size());
        for (EntityType type : types) {
            if (!type.isRoot()) {
                list.add(type);
            }
        }

        // Sorting by name keeps the output order stable across runs.
        list.sort(Comparator.comparing(EntityType::getName));
        return list;
    }

    private TupleDef getTupleDef(EntityType type) {
        // Types without a tuple definition get null, so no table or column is printed for them.
        if (type.isRoot()) {
            return def.getRootTupleDef();
        }
        return tupleDefMap.get(type.getName());
    }

    private void prepareEntity(EntityType type) {
        TupleDef tupleDef = getTupleDef(type);
        prepareHeader(type, tupleDef);

        String[] attrs = orderAttrs(type);
        for (String attrName : attrs) {
            PropertyDef attrDef = type.getProp(attrName);
            prepareAttr(attrName, attrDef, tupleDef);
        }
    }

    private String[] orderAttrs(EntityType type) {
        // Sized by the property count so toArray fills this array; Arrays.sort then orders names
        // alphabetically.
        String[] attrs = new String[type.getPropCount()];
        type.getProps().keySet().toArray(attrs);
        Arrays.sort(attrs);
        return attrs;
    }

    private void prepareAttr(String name, PropertyDef def, TupleDef tupleDef) {
        // look up the column mapping of the property, if the type has a tuple definition
        TuplePropertyDef tuplePropDef = tupleDef != null ? tupleDef.getProperty(name) : null;
        attr(name, def, tuplePropDef);
    }

    private void prepareHeader(EntityType type, TupleDef tupleDef) {
        entity = new EntityData();
        entity.root = type.isRoot();
        entity.transientFlag = type.isTransient();
        entity.name = type.getName();
        if (tupleDef != null) {
            entity.table = tupleDef.getTableName();
        }
        if (type.hasDescription()) {
            entity.desc = type.getDescription();
        }
        entities.add(entity);
    }

    private void attr(String name, PropertyDef def, TuplePropertyDef propertyDef) {
        AttrData attr = new AttrData();
        attr.transientFlag = def.isTransient();
        attr.name = name;
        attr.type = def.getType().getCode();
        attr.collection = def.isCollection();

        if (propertyDef != null) {
            attr.column = propertyDef.getColumn();
        }

        if (def.getDescription() != null) {
            attr.desc = def.getDescription();
        }

        entity.addAttribute(attr);
    }

    private void newline() {
        buf.append(Separator.DEFAULT.getValue());
    }

    private String getTypeLabel(EntityData e) {
        // Example: a root named "orders" prints as "def /orders", which the parser reads back as a
        // root and strips the slash; the bundle's own name needs no slash.
        if (e.root && !e.name.equals(BundleDef.BUNDLE_DEF_NAME)) {
            return '/' + e.name;
        }
        return e.name;
    }

    private static class EntityData {

        boolean root;
        boolean transientFlag;
        String name, table, desc;

        List<AttrData> attributes = new ArrayList<>();

        /**
         * Width of the longest attribute line of this entity, raised by addAttribute.
         */
        int maxAttrLen;

        private void addAttribute(AttrData a) {
            attributes.add(a);
            // The back-reference must be set before length() runs, since length() reads the
            // entity's transient flag.
            a.entity = this;
            maxAttrLen = Math.max(maxAttrLen, a.length());
        }
    }

    private static class AttrData {

        EntityData entity;
        boolean transientFlag;
        String name;
        String type;
        boolean collection;
        String column;
        String desc;

        int length() {
            // Counts the indent, optional inline transient marker, name, type, collection star and
            // column clause of the printed line, for pretty-mode alignment.
            int len = len(DefinitionKeyword.TOKEN_ATTR_INDENT);
            len += transientFlag && !entity.transientFlag ? len(DefinitionKeyword.TOKEN_TRANSIENT) + 1 : 0;
            len += len(name) + len(type) + 2; // added explicit space
            len += collection ? 1 : 0;
            if (column != null) {
                len += len(DefinitionKeyword.TOKEN_COLUMN) + len(column) + 1;
            }
            return len;
        }

        private static int len(String str) {
            return str != null ? str.length() : 0;
        }
    }
}
