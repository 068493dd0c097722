/*
 * Wraps a possibly null Boolean as a value holder. getValue and getBoolean return it unchanged,
 * while booleanValue turns null into false.
 */
package io.oblevik.runtime.engine.types.bool;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

public class BooleanHolder extends AbstractValueHolder {

    private final Boolean value;

    public BooleanHolder(Boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        return this.value != null ? this.value : false;
    }

	@Override
    public Boolean getBoolean() {
        return this.value;
    }
}
