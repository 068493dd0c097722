package io.oblevik.runtime.engine.types.number;

import java.math.BigDecimal;

/**
 * Holds a decimal that may be null; the primitive getters read null as 0.
 */
public class NumberHolder extends AbstractNumberHolder<BigDecimal> {

    public NumberHolder(BigDecimal value) {
        super(value);
    }

    @Override
    public BigDecimal getBigDecimal() {
        return getValue();
    }

    /**
     * Plain text without trailing zeros, so "1.50" and "1.5" encode alike.
     */
    @Override
    public String getString() {
        BigDecimal value = getValue();
        return value != null ? value.stripTrailingZeros().toPlainString() : null;
    }
}
