package io.oblevik.runtime.engine.types.number;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

import java.math.BigDecimal;

/**
 * Holds a decimal that may be null; the primitive getters read null as 0.
 */
public class NumberHolder extends AbstractValueHolder {

    private final BigDecimal value;

    public NumberHolder(BigDecimal value) {
        this.value = value;
    }

    @Override
    public BigDecimal getValue() {
        return this.value;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return this.value;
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
        return this.value != null ? this.value.longValue() : null;
    }

    @Override
    public int intValue() {
        return this.value != null ? this.value.intValue() : 0;
    }

    @Override
    public long longValue() {
        return this.value != null ? this.value.longValue() : 0;
    }

    @Override
    public double doubleValue() {
        return this.value != null ? this.value.doubleValue() : 0;
    }

    /**
     * Plain text without trailing zeros, so "1.50" and "1.5" encode alike.
     */
    @Override
    public String getString() {
        return this.value != null ? this.value.stripTrailingZeros().toPlainString() : null;
    }
}
