/*
 * Wraps any object as a value holder, sending each typed accessor to the shared TypeConverter
 * singleton. Each call converts the value again, because no converted result is cached.
 */
package pl.dormezo.hyperon.runtime.model;

import java.math.BigDecimal;
import java.util.Date;

import org.tordetra.engine.core.type.AbstractValueHolder;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

public class ObjectValueHolder extends AbstractValueHolder {

    private final static TypeConverter type = TypeConverter.getInstance();


    private final Object value;

    public ObjectValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public boolean isComparable() {
        // False for null and for any value that does not implement Comparable.
        return value instanceof Comparable;
    }

    @Override
    public int intValue() {
        // Primitive results go through an integer holder, while getInteger and getLong ask the
        // converter directly.
        return type.toIntegerHolder(value).intValue();
    }

    @Override
    public long longValue() {
        return type.toIntegerHolder(value).longValue();
    }

    @Override
    public double doubleValue() {
        return type.toNumberHolder(value).doubleValue();
    }

    @Override
    public Integer getInteger() {
        return type.getInteger(value);
    }

    @Override
    public Long getLong() {
        return type.getLong(value);
    }

    @Override
    public Double getDouble() {
        return type.toNumberHolder(value).getDouble();
    }

    @Override
    public Boolean getBoolean() {
        return type.toBooleanHolder(value).getBoolean();
    }

    @Override
    public boolean booleanValue() {
        return type.getBoolean(value);
    }

    @Override
    public BigDecimal getBigDecimal() {
        return type.getDecimal(value);
    }

    @Override
    public Date getDate() {
        return type.getDate(value);
    }

    @Override
    public String getString() {
        return type.getString(value);
    }

    @Override
    public Object getValue() {
        // The raw wrapped object, without conversion.
        return this.value;
    }
}
