package io.oblevik.runtime.model.def;

import java.util.Objects;

/**
 * Type of a property: a simple type code (as {@code TypeConverter} knows it, e.g. "string",
 * "integer", "date") or a compound type, an {@link EntityType}, whose code is the entity name.
 */
public final class TypeDef {

    private final String code;
    private final EntityType compoundType;

    private TypeDef(String code, EntityType compoundType) {
        this.code = code;
        this.compoundType = compoundType;
    }

    public static TypeDef buildSimpleType(String simpleType) {
        return new TypeDef(simpleType, null);
    }

    public static TypeDef buildCompoundType(EntityType entityType) {
        return new TypeDef(entityType.getName(), entityType);
    }

    public String getCode() {
        return code;
    }

    public boolean isCompound() {
        return compoundType != null;
    }

    /**
     * @return the entity type, null for a simple type
     */
    public EntityType getCompoundType() {
        return compoundType;
    }

    /**
     * @return the simple type code, null for a compound type
     */
    public String getSimpleType() {
        return compoundType == null ? code : null;
    }

    /**
     * Equal when code and kind are equal; the entity type itself is not compared, so no walk
     * through recursive definitions happens.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeDef)) return false;
        TypeDef other = (TypeDef) o;
        return Objects.equals(code, other.code) && isCompound() == other.isCompound();
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, isCompound());
    }

    @Override
    public String toString() {
        return code;
    }
}
