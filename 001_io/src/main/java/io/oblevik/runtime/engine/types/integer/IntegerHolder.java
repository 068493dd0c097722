package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

import java.math.BigDecimal;

/**
 * Holds a whole number that may be null; the primitive getters read null as 0.
 */
public class IntegerHolder extends AbstractValueHolder {

    private final Long value;

    public IntegerHolder(Long value) {
        this.value = value;
    }

    @Override
    public Long getValue() {
        return this.value;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return this.value != null ? BigDecimal.valueOf(this.value) : null;
    }

    @Override
    public Double getDouble() {
        return this.value != null ? this.value.doubleValue() : null;
    }

    @Override
    public Integer getInteger() {
        return this.value != null ? this.value.intValue() : null;
    }

    @Override
    public Long getLong() {
        return this.value;
    }

    @Override
    public int intValue() {
        return this.value != null ? this.value.intValue() : 0;
    }

    @Override
    public long longValue() {
        return this.value != null ? this.value : 0;
    }

    @Override
    public double doubleValue() {
        return this.value != null ? this.value.doubleValue() : 0;
    }
}
