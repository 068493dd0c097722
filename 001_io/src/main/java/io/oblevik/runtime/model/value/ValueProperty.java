/*
 * Leaf property holding a single value holder. Every typed getter converts that holder through the
 * shared converter, and `set` converts any raw input into a holder of the property's simple type.
 * Storing any holder, including through a constructor, marks the property persistent. It has no id
 * of its own and reports its owner id instead. Equality compares stored values and type, not name
 * or position.
 */
package io.oblevik.runtime.model.value;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.exception.OblevikBundleUsageException;
import io.oblevik.runtime.model.def.TypeDef;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class ValueProperty extends Property {

    /**
     * Null until set. Only `getValue` fills it lazily with a null-valued holder. `getObject`,
     * `getHolder` and the typed getters read the field as is, so they see null.
     */
    private ValueHolder value;

    public ValueProperty(String simpleType) {
        super(simpleType);
    }

    /**
     * The state becomes persistent even when `holder` is null.
     */
    public ValueProperty(TypeDef type, ValueHolder holder) {
        super(type);
        setValue(holder);
    }

    public ValueProperty(String simpleType, ValueHolder holder) {
        this(simpleType);
        setValue(holder);
    }

    /**
     * The text is wrapped as a string holder whatever the simple type is; it is not converted to
     * that type here.
     */
    public ValueProperty(String simpleType, String text) {
        this(simpleType);
        setValue(new StringHolder(text));
    }

    public ValueHolder getValue() {
        if (value == null) {
            value = converter.toHolder(null, getSimpleType());
        }
        return value;
    }

    public Object getObject() {
        return value != null ? value.getValue() : null;
    }

    /**
     * Final because constructors call it. Every stored holder marks the property persistent.
     */
    public final void setValue(ValueHolder value) {
        this.value = value;
        state = EntityState.PERSISTENT;
    }

    /**
     * A value has no id, so the owner's id stands in.
     */
    @Override
    public long getId() {
        return getOwnerId();
    }

    public String getSimpleType() {
        return getType().getSimpleType();
    }

    @Override
    public Property deepcopy(boolean resetIds) {
        return deepcopyInternal(resetIds);
    }

    @Override
    protected Property deepcopyInternal() {
        return new ValueProperty(type, value);
    }

    /**
     * The copy shares the same holder object rather than a new one, becomes persistent, and
     * ignores `resetIds`.
     */
    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        return new ValueProperty(type, value);
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        write(sb, level, dot(), prefix, " = ", printValue(), "  (", type, ")");
    }

    @Override
    protected Property removeChild(Property child) {
        throw new OblevikBundleUsageException("removing child element is not available for this type", this);
    }

    /**
     * The raw value is converted to a holder of this property's simple type before storing.
     */
    @Override
    public void set(Object value) {
        setValue(converter.toHolder(value, getSimpleType()));
    }

    @Override
    public String getString() {
        return converter.getString(value);
    }

    @Override
    public Integer getInteger() {
        return converter.getInteger(value);
    }

    @Override
    public BigDecimal getDecimal() {
        return converter.getDecimal(value);
    }

    @Override
    public boolean booleanValue() {
        return converter.getBoolean(value);
    }

    /**
     * Unlike `booleanValue`, this goes through a boolean holder, so it returns a boxed `Boolean`.
     */
    @Override
    public Boolean getBoolean() {
        return converter.toBooleanHolder(value).getBoolean();
    }

    @Override
    public Date getDate() {
        return converter.getDate(value);
    }

    @Override
    public Date getDatetime() {
        return converter.getDatetime(value);
    }

    @Override
    public ValueHolder getHolder() {
        return value;
    }

    @Override
    public Long getLong() {
        return converter.toIntegerHolder(value).getLong();
    }

    @Override
    public double getNumber() {
        return converter.getNumber(value);
    }

    /**
     * Converts through an integer holder, as `getLong` does.
     */
    @Override
    public int intValue() {
        return converter.toIntegerHolder(value).intValue();
    }

    @Override
    public boolean isValue() {
        return true;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.VALUE;
    }

    /**
     * Prints at level 0 with the name as prefix; `print` here does not use the path passed as
     * suffix.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, 0, name, getPath());
        return sb.toString();
    }

    private String printValue() {
        return value == null ? null : value.getString();
    }

    /**
     * Values are compared with `compareTo`, so holders that compare as 0 are equal even if they
     * differ otherwise. Both null counts as equal, and exactly one null as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueProperty)) return false;
        ValueProperty that = (ValueProperty) o;
        return equalValue(value, that.value) && Objects.equals(type, that.type);
    }

    private boolean equalValue(ValueHolder v1, ValueHolder v2) {
        if (v1 != null && v2 != null) {
            return v1.compareTo(v2) == 0;
        }
        return v1 == v2;
    }

    @Override
    public int hashCode() {
        // Only the type: equal values may differ in name, owner and the scale of their holder.
        return Objects.hashCode(type);
    }
}
