package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.types.number.AbstractNumberHolder;

import java.math.BigDecimal;

/**
 * Holds a whole number that may be null; the primitive getters read null as 0.
 */
public class IntegerHolder extends AbstractNumberHolder<Long> {

    public IntegerHolder(Long value) {
        super(value);
    }

    @Override
    public BigDecimal getBigDecimal() {
        Long value = getValue();
        return value != null ? BigDecimal.valueOf(value) : null;
    }
}
