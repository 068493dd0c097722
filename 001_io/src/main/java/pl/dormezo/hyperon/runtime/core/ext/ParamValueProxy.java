/*
 * Wraps another ParamValue and forwards row access, raw gets, strings, enums, metadata, size and
 * streaming to it unchanged. The typed getters for decimals, dates, date-times, local dates,
 * integers, longs and booleans work differently: they take the wrapped value's ValueHolder, either
 * for a named column or the default one, and pass it through one shared TypeConverter. Those
 * conversions therefore follow the converter's rules rather than the wrapped value's own typed
 * getters.
 */
package pl.dormezo.hyperon.runtime.core.ext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

public class ParamValueProxy implements ParamValue {

    /**
     * Fetched once when the class loads and shared by every proxy; each typed getter below hands
     * it a ValueHolder and returns what it produces.
     */
    private static final TypeConverter type = TypeConverter.getInstance();

    /**
     * The delegate every call ends on, stored as given by the constructor.
     */
    private final ParamValue value;

    public ParamValueProxy(ParamValue value) {
        this.value = value;
    }

    public MultiValue row(int rowNo) {
        return value.row(rowNo);
    }

    public MultiValue row() {
        return value.row();
    }

    public List<MultiValue> rows() {
        return value.rows();
    }

    public Iterator<MultiValue> iterator() {
        return value.iterator();
    }

    public ValueHolder getHolder(int rowNo, int colNo) {
        return value.getHolder(rowNo, colNo);
    }

    public <T> T get(int rowNo, int colNo) {
        return value.get(rowNo, colNo);
    }

    public <T> T get(int rowNo, int colNo, Class<T> clazz) {
        return value.get(rowNo, colNo, clazz);
    }

    public ValueHolder getHolder(int rowNo, String name) {
        return value.getHolder(rowNo, name);
    }

    public <T> T get(int rowNo, String name) {
        return value.get(rowNo, name);
    }

    public <T> T get(int rowNo, String name, Class<T> clazz) {
        return value.get(rowNo, name, clazz);
    }

    public ValueHolder getHolder(int colNo) {
        return value.getHolder(colNo);
    }

    public <T> T get(int colNo) {
        return value.get(colNo);
    }

    public <T> T get(int colNo, Class<T> clazz) {
        return value.get(colNo, clazz);
    }

    public ValueHolder getHolder(String name) {
        return value.getHolder(name);
    }

    public <T> T get(String name) {
        return value.get(name);
    }

    public <T> T get(String name, Class<T> clazz) {
        return value.get(name, clazz);
    }

    public String getString(String name) {
        return value.getString(name);
    }

    public BigDecimal getBigDecimal(String name) {
        // Goes through this class's getHolder(name), which forwards to the delegate, and then
        // converts; the delegate's own getBigDecimal(name) is never called. The named date, local
        // date, integer and long getters below work the same way.
        return type.getDecimal(getHolder(name));
    }

    public Date getDate(String name) {
        return type.getDate(getHolder(name));
    }

    public Date getDatetime(String name) {
        return type.getDatetime(getHolder(name));
    }

    public LocalDate getLocalDate(String name) {
        return type.getLocalDate(getHolder(name));
    }

    public LocalDateTime getLocalDatetime(String name) {
        return type.getLocalDateTime(getHolder(name));
    }

    @Override
    public Integer getInteger(String name) {
        return type.getInteger(getHolder(name));
    }

    @Override
    public Long getLong(String name) {
        return type.getLong(getHolder(name));
    }

    @Override
    public Boolean getBoolean(String name) {
        // Booleans take an extra step: the converter first turns the holder into a boolean holder,
        // and the value is read from that.
        return type.toBooleanHolder(getHolder(name)).getBoolean();
    }

    @Override
    public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass) {
        // Enum lookups bypass the converter and go straight to the delegate, as do the enum set
        // lookups.
        return value.getEnum(name, enumClass);
    }

    @Override
    public <T extends Enum<T>> Set<T> getEnumSet(String name, Class<T> enumClass) {
        return value.getEnumSet(name, enumClass);
    }

    public ValueHolder getHolder() {
        return value.getHolder();
    }

    public <T> T get() {
        return value.get();
    }

    public <T> T get(Class<T> clazz) {
        return value.get(clazz);
    }

    public String getString() {
        return value.getString();
    }

    public BigDecimal getBigDecimal() {
        // The no-argument typed getters mirror the named ones, converting the holder returned by
        // getHolder() instead of a named column's holder.
        return type.getDecimal(getHolder());
    }

    public Date getDate() {
        return type.getDate(getHolder());
    }

    public Date getDatetime() {
        return type.getDatetime(getHolder());
    }

    public LocalDate getLocalDate() {
        return type.getLocalDate(getHolder());
    }

    public LocalDateTime getLocalDatetime() {
        return type.getLocalDateTime(getHolder());
    }

    public Integer getInteger() {
        return type.getInteger(getHolder());
    }

    public Long getLong() {
        return type.getLong(getHolder());
    }

    @Override
    public <T extends Enum<T>> T getEnum(Class<T> enumClass) {
        return value.getEnum(enumClass);
    }

    @Override
    public <T extends Enum<T>> Set<T> getEnumSet(Class<T> enumClass) {
        return value.getEnumSet(enumClass);
    }

    public int size() {
        return value.size();
    }

    public Object getMetadata() {
        return value.getMetadata();
    }

    @Override
    public Boolean getBoolean() {
        // Same two-step boolean conversion as the named variant, applied to the default holder.
        return type.toBooleanHolder(getHolder()).getBoolean();
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public boolean isBlank() {
        return value.isBlank();
    }

    public Stream<MultiValue> stream() {
        return value.stream();
    }

    @Override
    public String toString() {
        // Printing a proxy gives exactly the wrapped value's text, so logs show no sign of the
        // wrapper.
        return this.value.toString();
    }
}
