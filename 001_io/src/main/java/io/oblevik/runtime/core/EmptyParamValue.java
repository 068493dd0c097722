/*
 * A ParamValue that holds no rows, used wherever a result must exist but carries no data. Every
 * value, holder, row and metadata accessor returns null, whatever index, name or class is passed.
 * The collection-shaped members return empty results instead: rows, iterator and stream are empty,
 * both enum-set getters return an empty set, size is 0, and isEmpty and isBlank are true. Callers
 * can loop over or size this object without null checks, but scalar getters still need them.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class EmptyParamValue implements ParamValue {

    /**
     * Shared immutable empty list. The raw Collections.EMPTY_LIST needs the unchecked suppression
     * to be typed as List<MultiValue>.
     */
    @SuppressWarnings("unchecked")
    private static final List<MultiValue> ROWS = Collections.EMPTY_LIST;

    @Override
    public MultiValue row(int rowNo) {
        // No row exists at any index, so null is returned instead of an index exception.
        return null;
    }

    @Override
    public MultiValue row() {
        return null;
    }

    @Override
    public List<MultiValue> rows() {
        return ROWS;
    }

    @Override
    public ValueHolder getHolder(int rowNo, int colNo) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, int colNo) {
        // Row and column numbers are ignored; nothing is ever range-checked.
        return null;
    }

    @Override
    public <T> T get(int rowNo, int colNo, Class<T> clazz) {
        // The requested class is ignored too, so no conversion error can occur.
        return null;
    }

    @Override
    public ValueHolder getHolder(int rowNo, String name) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, String name) {
        return null;
    }

    @Override
    public <T> T get(int rowNo, String name, Class<T> clazz) {
        return null;
    }

    @Override
    public ValueHolder getHolder(int colNo) {
        return null;
    }

    @Override
    public <T> T get(int colNo) {
        return null;
    }

    @Override
    public <T> T get(int colNo, Class<T> clazz) {
        return null;
    }

    @Override
    public ValueHolder getHolder(String name) {
        return null;
    }

    @Override
    public <T> T get(String name) {
        return null;
    }

    @Override
    public <T> T get(String name, Class<T> clazz) {
        return null;
    }

    @Override
    public String getString(String name) {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return null;
    }

    @Override
    public Date getDate(String name) {
        return null;
    }

    @Override
    public Date getDatetime(String name) {
        return null;
    }

    @Override
    public LocalDate getLocalDate(String name) {
        return null;
    }

    @Override
    public LocalDateTime getLocalDatetime(String name) {
        return null;
    }

    @Override
    public Integer getInteger(String name) {
        return null;
    }

    @Override
    public Long getLong(String name) {
        return null;
    }

    @Override
    public Boolean getBoolean(String name) {
        return null;
    }

    @Override
    public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass) {
        return null;
    }

    /**
     * Enum sets come back as an empty immutable set rather than null, unlike the single-enum
     * getter above.
     */
    @Override
    public <T extends Enum<T>> Set<T> getEnumSet(String name, Class<T> enumClass) {
        return Collections.emptySet();
    }

    @Override
    public ValueHolder getHolder() {
        return null;
    }

    @Override
    public <T> T get() {
        return null;
    }

    @Override
    public <T> T get(Class<T> clazz) {
        return null;
    }

    @Override
    public String getString() {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return null;
    }

    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public Date getDatetime() {
        return null;
    }

    @Override
    public LocalDate getLocalDate() {
        return null;
    }

    @Override
    public LocalDateTime getLocalDatetime() {
        return null;
    }

    @Override
    public Integer getInteger() {
        return null;
    }

    @Override
    public Long getLong() {
        return null;
    }

    @Override
    public <T extends Enum<T>> T getEnum(Class<T> enumClass) {
        return null;
    }

    @Override
    public <T extends Enum<T>> Set<T> getEnumSet(Class<T> enumClass) {
        return Collections.emptySet();
    }

    /**
     * A size of 0 agrees with rows() being empty and isEmpty() being true.
     */
    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object getMetadata() {
        return null;
    }

    @Override
    public Boolean getBoolean() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    /**
     * Blank is reported as true as well, so callers testing either emptiness flag treat this value
     * alike.
     */
    @Override
    public boolean isBlank() {
        return true;
    }

    /**
     * Both stream and iterator yield nothing, matching the ROWS list they stand for.
     */
    @Override
    public Stream<MultiValue> stream() {
        return Stream.empty();
    }

    @Override
    public Iterator<MultiValue> iterator() {
        return ROWS.iterator();
    }
}
