/*
 * Holds one output row as an array of cells, each a ValueHolder, a ValueHolder[] or null. Cells
 * are read by position or by name through an optional name-to-position map. Each name-based reader
 * turns the name into a position and then takes the same path as its positional twin, so an
 * unknown name and an out-of-range position both give null rather than an exception. Typed single
 * readers go through getHolder, which refuses array cells; array readers go through getArray,
 * which wraps a single cell. ParamValueImpl reuses the static helpers as and toEnum, so both
 * classes convert values by the same rules.
 */
package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * One row of a parameter's output. A cell is a {@link ValueHolder}, or a {@code ValueHolder[]} for an
 * array output level. Cells are read by position or by name through the index map.
 */
public class MultiValue {

    /**
     * Stored by reference as given, so equals and hashCode follow this array's contents.
     */
    private final Object[] values;

    /**
     * Output level name to cell position; may be null. Read by name through reflection by
     * MultiValueUtil, so the field name is part of the contract.
     */
    private final Map<String, Integer> indexMap;

    public MultiValue(Object[] values, Map<String, Integer> indexMap) {
        this.values = values;
        this.indexMap = indexMap;
    }

    /**
     * With no index map, every lookup by name gives null.
     */
    public MultiValue(ValueHolder... holders) {
        this(holders, null);
    }

    /**
     * @return the holder of a single-value cell; null for an unknown name or position
     * @throws GettingWrongTypeException when the cell holds an array
     */
    public ValueHolder getHolder(int index) {
        // cell returns null for an out-of-range index; null fails the instanceof check and casts
        // to null, so a missing cell gives null rather than an exception.
        Object cell = cell(index);
        if (cell instanceof ValueHolder[]) {
            throw new GettingWrongTypeException("cell " + index + " holds an array, not a single value");
        }
        return (ValueHolder) cell;
    }

    public ValueHolder getHolder(String name) {
        Integer index = indexOf(name);
        return index != null ? getHolder(index) : null;
    }

    /**
     * @return the raw value of the cell; an array cell gives an array of raw values
     */
    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        // An array cell comes back as an Object[] of raw values, not a typed array, so a caller
        // expecting for example Integer[] gets a ClassCastException.
        return (T) unwrap(cell(index));
    }

    public <T> T get(String name) {
        Integer index = indexOf(name);
        return index != null ? get(index) : null;
    }

    public <T> T get(int index, Class<T> clazz) {
        // Going through getHolder means an array cell throws GettingWrongTypeException, while a
        // missing cell gives null.
        return as(getHolder(index), clazz);
    }

    public <T> T get(String name, Class<T> clazz) {
        return as(getHolder(name), clazz);
    }

    public String getString(int index) {
        ValueHolder holder = getHolder(index);
        return holder != null ? holder.getString() : null;
    }

    public String getString(String name) {
        ValueHolder holder = getHolder(name);
        return holder != null ? holder.getString() : null;
    }

    /**
     * Enum.valueOf needs the exact constant name, so "RED" gives RED but "red" throws
     * IllegalArgumentException; a null string gives null.
     */
    public <T extends Enum<T>> T getEnum(int index, Class<T> enumClass) {
        return toEnum(getString(index), enumClass);
    }

    public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass) {
        return toEnum(getString(name), enumClass);
    }

    /**
     * @return the holders of an array cell; a single-value cell gives a one-element array
     */
    public ValueHolder[] getArray(int index) {
        Object cell = cell(index);
        // The array is returned as is, not copied, so writing into it changes this row; null
        // passes through the cast.
        if (cell == null || cell instanceof ValueHolder[]) {
            return (ValueHolder[]) cell;
        }
        // A single cell holding h becomes {h}, so array readers also work on non-array levels.
        return new ValueHolder[]{(ValueHolder) cell};
    }

    public ValueHolder[] getArray(String name) {
        Integer index = indexOf(name);
        return index != null ? getArray(index) : null;
    }

    public String[] getStringArray(int index) {
        // Null elements stay null, and a missing cell gives null rather than an empty array.
        return map(getArray(index), ValueHolder::getString, String[]::new);
    }

    public String[] getStringArray(String name) {
        return map(getArray(name), ValueHolder::getString, String[]::new);
    }

    public Date[] getDateArray(int index) {
        return map(getArray(index), ValueHolder::getDate, Date[]::new);
    }

    public Date[] getDateArray(String name) {
        return map(getArray(name), ValueHolder::getDate, Date[]::new);
    }

    public Integer[] getIntegerArray(int index) {
        return map(getArray(index), ValueHolder::getInteger, Integer[]::new);
    }

    public Integer[] getIntegerArray(String name) {
        return map(getArray(name), ValueHolder::getInteger, Integer[]::new);
    }

    public Long[] getLongArray(int index) {
        return map(getArray(index), ValueHolder::getLong, Long[]::new);
    }

    public Long[] getLongArray(String name) {
        return map(getArray(name), ValueHolder::getLong, Long[]::new);
    }

    public BigDecimal[] getBigDecimalArray(int index) {
        return map(getArray(index), ValueHolder::getBigDecimal, BigDecimal[]::new);
    }

    public BigDecimal[] getBigDecimalArray(String name) {
        return map(getArray(name), ValueHolder::getBigDecimal, BigDecimal[]::new);
    }

    /**
     * @return the raw values of all cells, array cells as arrays of raw values
     */
    public Object[] unwrap() {
        // For example, cells {h1, {h2, null}} become {v1, {v2, null}}, where each v is the
        // holder's getValue().
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = unwrap(values[i]);
        }
        return result;
    }

    public int size() {
        return values.length;
    }

    /**
     * @return true when every cell is null or blank, an array cell being blank when all its holders are
     */
    public boolean isBlank() {
        // A row with no cells, and an array cell with no elements, both count as blank.
        for (Object cell : values) {
            if (cell instanceof ValueHolder[] array) {
                for (ValueHolder holder : array) {
                    if (holder != null && !holder.isBlank()) {
                        return false;
                    }
                }
            } else if (cell != null && !((ValueHolder) cell).isBlank()) {
                return false;
            }
        }
        return true;
    }

    public String toStringInline() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object cell = values[i];
            // Arrays.toString prints the holders of an array cell instead of the array's identity.
            sb.append(cell instanceof ValueHolder[] array ? Arrays.toString(array) : String.valueOf(cell));
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return "MultiValue" + toStringInline();
    }

    @Override
    public boolean equals(Object o) {
        // deepEquals compares array cells element by element; indexMap is ignored, so two rows
        // with the same cells but different names are equal, which matches hashCode.
        return this == o || o instanceof MultiValue other && Arrays.deepEquals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    /**
     * Reads a holder as the given class.
     *
     * @throws GettingWrongTypeException when the holder cannot give that class
     */
    @SuppressWarnings("unchecked")
    static <T> T as(ValueHolder holder, Class<T> clazz) {
        // The named classes are checked first and always go through the holder's own getter. After
        // them, a class the holder itself is an instance of returns the holder; for example,
        // Object.class returns the holder, not its raw value. Otherwise the raw value is returned
        // when it is null or an instance of the class.
        if (holder == null) {
            return null;
        }
        Object result;
        if (clazz == String.class) {
            result = holder.getString();
        } else if (clazz == BigDecimal.class) {
            result = holder.getBigDecimal();
        } else if (clazz == Integer.class) {
            result = holder.getInteger();
        } else if (clazz == Long.class) {
            result = holder.getLong();
        } else if (clazz == Double.class) {
            result = holder.getDouble();
        } else if (clazz == Boolean.class) {
            result = holder.getBoolean();
        } else if (clazz == Date.class) {
            result = holder.getDate();
        } else if (clazz == LocalDate.class) {
            result = holder.getLocalDate();
        } else if (clazz == LocalDateTime.class) {
            result = holder.getLocalDateTime();
        } else if (clazz.isInstance(holder)) {
            result = holder;
        } else if (holder.getValue() == null || clazz.isInstance(holder.getValue())) {
            result = holder.getValue();
        } else {
            throw new GettingWrongTypeException("cannot read " + holder.getClass().getSimpleName() + " as " + clazz.getName());
        }
        return (T) result;
    }

    static <T extends Enum<T>> T toEnum(String text, Class<T> enumClass) {
        // Null text gives null; text naming no constant throws IllegalArgumentException.
        return text != null ? Enum.valueOf(enumClass, text) : null;
    }

    private Object cell(int index) {
        // A negative index or one past the end gives null instead of an
        // ArrayIndexOutOfBoundsException.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    private Integer indexOf(String name) {
        // No map, or a name missing from it, gives null, which callers treat as a missing cell.
        return indexMap != null ? indexMap.get(name) : null;
    }

    private static Object unwrap(Object cell) {
        if (cell instanceof ValueHolder[] array) {
            Object[] raw = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                // Null holders inside an array stay null in the raw array.
                raw[i] = array[i] != null ? array[i].getValue() : null;
            }
            return raw;
        }
        return cell != null ? ((ValueHolder) cell).getValue() : null;
    }

    private static <R> R[] map(ValueHolder[] array, Function<ValueHolder, R> getter, IntFunction<R[]> newArray) {
        if (array == null) {
            return null;
        }
        R[] result = newArray.apply(array.length);
        for (int i = 0; i < array.length; i++) {
            // The getter is never called on a null element; the slot stays null.
            result[i] = array[i] != null ? getter.apply(array[i]) : null;
        }
        return result;
    }
}
