package io.oblevik.runtime.engine.types.number;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Base of the holders of a number that may be null; the primitive getters read null as 0.
 *
 * @param <N> the Java type of the number
 */
public abstract class AbstractNumberHolder<N extends Number> extends AbstractValueHolder {

    private final N value;

    protected AbstractNumberHolder(N value) {
        this.value = value;
    }

    @Override
    public N getValue() {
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
}
