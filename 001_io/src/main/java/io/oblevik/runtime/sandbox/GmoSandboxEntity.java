/*
 * Holds one sandbox entity: its name, description, optional table and root flag, plus an ordered,
 * mutable attribute list filled through addAttribute. Lookups scan that list and return the first
 * match or null. The entity counts as persistent as soon as any one attribute does.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

@Getter
public class GmoSandboxEntity {

    private final int id;
    private final String name;
    private final String desc;
    /**
     * The Lombok getter returns this list itself, so GmoSandbox.sort reorders it in place.
     */
    private final List<GmoSandboxAttribute> attributes = new ArrayList<>();
    private final String tableName;
    private final boolean root;

    public GmoSandboxEntity(int id, String name, String desc, String tableName, boolean root) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.tableName = normalizeTableName(tableName);
        this.root = root;
    }

    public void addAttribute(GmoSandboxAttribute attr) {
        attributes.add(attr);
    }

    /**
     * SandboxConverter leaves every attribute id at 0, so on converted entities a lookup by 0
     * returns the first attribute.
     */
    public GmoSandboxAttribute findAttribute(int attrId) {
        for (GmoSandboxAttribute attr : attributes) {
            if (attr.getId() == attrId) {
                return attr;
            }
        }
        return null;
    }

    public GmoSandboxAttribute findAttribute(String name) {
        for (GmoSandboxAttribute attr : attributes) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * An entity with no attributes, or with only NO-bound attributes, is transient.
     */
    public boolean isPersistent() {
        for (GmoSandboxAttribute attr : attributes) {
            if (attr.isPersistent()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTransient() {
        return !isPersistent();
    }

    /**
     * Because this accessor is declared here, Lombok generates no tableName getter of its own.
     */
    public Optional<String> getTableName() {
        return Optional.ofNullable(tableName);
    }

    @Override public String toString() {
        return "GmoSandboxEntity#" + id + "[" + name + ", table=" + tableName + ", root=" + root + "]";
    }

    public String toStringInline() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (root) {
            sb.append(" (root)");
        }
        if (tableName != null) {
            sb.append(" (tab ").append(tableName).append(')');
        }
        sb.append(" attrs: ");
        for (GmoSandboxAttribute attr : attributes) {
            // Every attribute, the last one included, is followed by ", ".
            sb.append(attr).append(", ");
        }
        return sb.toString();
    }

    private String normalizeTableName(String table) {
        // Blank and missing table names are stored alike as null.
        return StrUtil.isBlank(table) ? null : table;
    }

}
