/*
 * Implements the shared behaviour of a value holder around the single abstract getValue: text
 * through toString, null and blank checks, ordering, equality and hashing, while every typed
 * getter throws until a subclass overrides it. compareTo, equals and hashCode read getValue on
 * each call, and all three pass numbers through toDecimal, so the scale of a decimal never changes
 * their result.
 */
package io.oblevik.runtime.engine.core.type;

import io.oblevik.runtime.engine.core.output.GettingWrongTypeException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Objects;

/**
 * Base of the holders. Typed getters are strict: a holder overrides the ones its value supports, and
 * the others throw {@link GettingWrongTypeException}. Holders compare with nulls first, numbers by
 * their decimal value, dates by instant, values of one class natively and anything else by text.
 */
public abstract class AbstractValueHolder implements ValueHolder {

    @Override
    public abstract Object getValue();

    @Override
    public String getString() {
        Object value = getValue();
        return value != null ? value.toString() : null;
    }

    @Override
    public BigDecimal getBigDecimal() {
        throw wrongType("BigDecimal");
    }

    @Override
    public Double getDouble() {
        throw wrongType("Double");
    }

    @Override
    public Integer getInteger() {
        throw wrongType("Integer");
    }

    @Override
    public Long getLong() {
        throw wrongType("Long");
    }

    @Override
    public Boolean getBoolean() {
        throw wrongType("Boolean");
    }

    @Override
    public Date getDate() {
        throw wrongType("Date");
    }

    @Override
    public Date getDatetime() {
        throw wrongType("Datetime");
    }

    @Override
    public LocalDate getLocalDate() {
        throw wrongType("LocalDate");
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        throw wrongType("LocalDateTime");
    }

    @Override
    public int intValue() {
        throw wrongType("int");
    }

    @Override
    public long longValue() {
        throw wrongType("long");
    }

    @Override
    public double doubleValue() {
        throw wrongType("double");
    }

    @Override
    public boolean booleanValue() {
        throw wrongType("boolean");
    }

    @Override
    public boolean isNull() {
        return getValue() == null;
    }

    @Override
    public boolean isBlank() {
        // Defaults to isNull, so a non-null value is never blank unless a subclass overrides this.
        return isNull();
    }

    @Override
    public boolean isComparable() {
        return getValue() instanceof Comparable;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(ValueHolder other) {
        Object a = getValue();
        Object b = other != null ? other.getValue() : null;
        if (a == null || b == null) {
            // Nulls sort first: null against 5 gives -1, 5 against null gives 1, and two nulls
            // give 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers of different classes compare by value: Integer 2 against Double 2.5 gives
            // -1.
            return toDecimal((Number) a).compareTo(toDecimal((Number) b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Reached only with two non-null values that are neither both numbers nor both dates, and
        // that are of different classes or not Comparable; both sides are compared by their
        // getString text.
        return getString().compareTo(other.getString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unlike compareTo, equality needs the same holder class, so two holders of different
        // classes can compare as 0 yet not be equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Object a = getValue();
        Object b = ((ValueHolder) o).getValue();
        if (a instanceof Number && b instanceof Number) {
            // Uses compareTo rather than BigDecimal.equals, which would make 1.0 and 1.00 unequal.
            return toDecimal((Number) a).compareTo(toDecimal((Number) b)) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public int hashCode() {
        Object value = getValue();
        // Trailing zeros are stripped so values that are equal under equals hash alike: 1.0 and
        // 1.00 both hash as 1.
        return value instanceof Number ? toDecimal((Number) value).stripTrailingZeros().hashCode() : Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(getString());
    }

    private static BigDecimal toDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        // Integral types convert exactly through longValue; other numbers go through their text,
        // so Double 0.1 becomes 0.1 rather than its binary expansion.
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            return BigDecimal.valueOf(number.longValue());
        }
        return new BigDecimal(number.toString());
    }

    private GettingWrongTypeException wrongType(String target) {
        return new GettingWrongTypeException(getClass().getSimpleName() + " cannot be read as " + target);
    }
}
