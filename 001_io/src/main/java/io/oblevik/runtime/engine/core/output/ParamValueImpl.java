/*
 * Keeps rows in an unmodifiable list and answers each accessor by picking a row and delegating to
 * MultiValue. Forms without a row number read row 0, and forms without a column read column 0, so
 * getHolder() equals getHolder(0, 0). Each step tolerates absence: a missing row, name or cell
 * gives null, and typed getters call into a holder only when one exists. Class-typed reads share
 * MultiValue.as, so conversion and GettingWrongTypeException follow the same rules as on a single
 * row.
 */
package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Immutable result of rows. A row number out of range gives a null row, and the first-row accessors
 * give null when there are no rows.
 */
public class ParamValueImpl implements ParamValue {

    private final List<MultiValue> rows;

    /**
     * Held as given and only returned by getMetadata; null when the single-argument constructor is
     * used.
     */
    private final Object metadata;

    public ParamValueImpl(MultiValue... rows) {
        this(rows, null);
    }

    public ParamValueImpl(MultiValue[] rows, Object metadata) {
        // Arrays.asList is a view over the passed array, so the wrapper blocks changes made
        // through this list, but later writes into the caller's array still show here.
        this.rows = Collections.unmodifiableList(Arrays.asList(rows));
        this.metadata = metadata;
    }

    @Override
    public MultiValue row(int rowNo) {
        // For two rows, row(2) and row(-1) both give null, so the callers below return null
        // instead of throwing.
        return rowNo >= 0 && rowNo < rows.size() ? rows.get(rowNo) : null;
    }

    @Override
    public MultiValue row() {
        return row(0);
    }

    @Override
    public List<MultiValue> rows() {
        return rows;
    }

    @Override
    public Iterator<MultiValue> iterator() {
        return rows.iterator();
    }

    @Override
    public ValueHolder getHolder(int rowNo, int colNo) {
        MultiValue row = row(rowNo);
        // The row's getHolder throws GettingWrongTypeException when the column is an array cell.
        return row != null ? row.getHolder(colNo) : null;
    }

    @Override
    public <T> T get(int rowNo, int colNo) {
        MultiValue row = row(rowNo);
        return row != null ? row.get(colNo) : null;
    }

    @Override
    public <T> T get(int rowNo, int colNo, Class<T> clazz) {
        // as returns null for a null holder, so a missing row or column gives null instead of a
        // conversion error.
        return MultiValue.as(getHolder(rowNo, colNo), clazz);
    }

    @Override
    public ValueHolder getHolder(int rowNo, String name) {
        MultiValue row = row(rowNo);
        return row != null ? row.getHolder(name) : null;
    }

    @Override
    public <T> T get(int rowNo, String name) {
        MultiValue row = row(rowNo);
        return row != null ? row.get(name) : null;
    }

    @Override
    public <T> T get(int rowNo, String name, Class<T> clazz) {
        return MultiValue.as(getHolder(rowNo, name), clazz);
    }

    @Override
    public ValueHolder getHolder(int colNo) {
        return getHolder(0, colNo);
    }

    @Override
    public <T> T get(int colNo) {
        return get(0, colNo);
    }

    @Override
    public <T> T get(int colNo, Class<T> clazz) {
        return get(0, colNo, clazz);
    }

    @Override
    public ValueHolder getHolder(String name) {
        return getHolder(0, name);
    }

    @Override
    public <T> T get(String name) {
        return get(0, name);
    }

    @Override
    public <T> T get(String name, Class<T> clazz) {
        return get(0, name, clazz);
    }

    @Override
    public String getString(String name) {
        // Like every typed getter here, this reads the first row and gives null when the row, name
        // or cell is missing.
        return read(getHolder(name), ValueHolder::getString);
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return read(getHolder(name), ValueHolder::getBigDecimal);
    }

    @Override
    public Date getDate(String name) {
        return read(getHolder(name), ValueHolder::getDate);
    }

    @Override
    public Date getDatetime(String name) {
        return read(getHolder(name), ValueHolder::getDatetime);
    }

    @Override
    public LocalDate getLocalDate(String name) {
        return read(getHolder(name), ValueHolder::getLocalDate);
    }

    @Override
    public LocalDateTime getLocalDatetime(String name) {
        return read(getHolder(name), ValueHolder::getLocalDateTime);
    }

    @Override
    public Integer getInteger(String name) {
        return read(getHolder(name), ValueHolder::getInteger);
    }

    @Override
    public Long getLong(String name) {
        return read(getHolder(name), ValueHolder::getLong);
    }

    @Override
    public Boolean getBoolean(String name) {
        return read(getHolder(name), ValueHolder::getBoolean);
    }

    @Override
    public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass) {
        // Needs the exact constant name; see MultiValue.toEnum.
        return MultiValue.toEnum(getString(name), enumClass);
    }

    @Override
    public <T extends Enum<T>> Set<T> getEnumSet(String name, Class<T> enumClass) {
        MultiValue row = row();
        // Reading through getStringArray lets this accept both an array cell and a single cell.
        return toEnumSet(row != null ? row.getStringArray(name) : null, enumClass);
    }

    @Override
    public ValueHolder getHolder() {
        return getHolder(0, 0);
    }

    @Override
    public <T> T get() {
        return get(0, 0);
    }

    @Override
    public <T> T get(Class<T> clazz) {
        return get(0, 0, clazz);
    }

    @Override
    public String getString() {
        return read(getHolder(), ValueHolder::getString);
    }

    @Override
    public BigDecimal getBigDecimal() {
        return read(getHolder(), ValueHolder::getBigDecimal);
    }

    @Override
    public Date getDate() {
        return read(getHolder(), ValueHolder::getDate);
    }

    @Override
    public Date getDatetime() {
        return read(getHolder(), ValueHolder::getDatetime);
    }

    @Override
    public LocalDate getLocalDate() {
        return read(getHolder(), ValueHolder::getLocalDate);
    }

    @Override
    public LocalDateTime getLocalDatetime() {
        return read(getHolder(), ValueHolder::getLocalDateTime);
    }

    @Override
    public Integer getInteger() {
        return read(getHolder(), ValueHolder::getInteger);
    }

    @Override
    public Long getLong() {
        return read(getHolder(), ValueHolder::getLong);
    }

    @Override
    public Boolean getBoolean() {
        return read(getHolder(), ValueHolder::getBoolean);
    }

    @Override
    public <T extends Enum<T>> T getEnum(Class<T> enumClass) {
        return MultiValue.toEnum(getString(), enumClass);
    }

    @Override
    public <T extends Enum<T>> Set<T> getEnumSet(Class<T> enumClass) {
        MultiValue row = row();
        // Column 0 of the first row; a missing row gives an empty set, not null.
        return toEnumSet(row != null ? row.getStringArray(0) : null, enumClass);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Object getMetadata() {
        return metadata;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean isBlank() {
        // allMatch is true on an empty stream, so a value with no rows is blank, as the interface
        // states.
        return rows.stream().allMatch(MultiValue::isBlank);
    }

    @Override
    public Stream<MultiValue> stream() {
        return rows.stream();
    }

    @Override
    public String toString() {
        return "ParamValue" + rows;
    }

    private static <R> R read(ValueHolder holder, Function<ValueHolder, R> getter) {
        // The getter runs only on a non-null holder; otherwise the result is null.
        return holder != null ? getter.apply(holder) : null;
    }

    /**
     * An array cell gives one constant per element; a single text is split on ','.
     */
    private static <T extends Enum<T>> Set<T> toEnumSet(String[] texts, Class<T> enumClass) {
        // Starts from an empty, modifiable EnumSet, so a missing row or cell gives an empty set
        // rather than null.
        Set<T> set = EnumSet.noneOf(enumClass);
        if (texts == null) {
            return set;
        }
        // A one-element array is split, so a single cell "A, B" becomes "A" and " B" and is
        // trimmed to {A, B}. An array of several elements is taken one constant per element
        // without splitting.
        if (texts.length == 1 && texts[0] != null) {
            texts = texts[0].split(",");
        }
        for (String text : texts) {
            // Null and blank pieces are skipped, so "A,,B" gives {A, B}; a piece naming no
            // constant throws IllegalArgumentException.
            if (text != null && !text.isBlank()) {
                set.add(Enum.valueOf(enumClass, text.trim()));
            }
        }
        return set;
    }
}
