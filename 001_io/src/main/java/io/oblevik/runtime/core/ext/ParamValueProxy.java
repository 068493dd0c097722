/*
 * Wraps another ParamValue and forwards row, column, name, string and enum lookups to it
 * unchanged. The typed getters for decimals, dates, date-times, local dates, local date-times,
 * integers, longs and booleans work differently: they fetch the value holder through this object's
 * own getHolder and convert it with the shared TypeConverter, rather than calling the wrapped
 * value's matching getter. The proxy keeps no state besides the wrapped value, so several proxies
 * over one value see the same data.
 */
package io.oblevik.runtime.core.ext;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class ParamValueProxy implements ParamValue {

	/**
	 * One converter instance, taken from the singleton accessor, serves every proxy and turns a
	 * ValueHolder into the requested Java type.
	 */
	private static final TypeConverter type = TypeConverter.getInstance();

	/**
	 * The delegate for every call; it is set once at construction and never replaced.
	 */
	private final ParamValue value;

	/**
	 * The factory in this package builds its proxies through this constructor, passing the value
	 * to decorate.
	 */
	public ParamValueProxy(ParamValue value) {
		this.value = value;
	}

	@Override
	public MultiValue row(int rowNo) {
		return value.row(rowNo);
	}

	@Override
	public MultiValue row() {
		return value.row();
	}

	@Override
	public List<MultiValue> rows() {
		return value.rows();
	}

	@Override
	public Iterator<MultiValue> iterator() {
		return value.iterator();
	}

	@Override
	public ValueHolder getHolder(int rowNo, int colNo) {
		return value.getHolder(rowNo, colNo);
	}

	@Override
	public <T> T get(int rowNo, int colNo) {
		return value.get(rowNo, colNo);
	}

	@Override
	public <T> T get(int rowNo, int colNo, Class<T> clazz) {
		return value.get(rowNo, colNo, clazz);
	}

	@Override
	public ValueHolder getHolder(int rowNo, String name) {
		return value.getHolder(rowNo, name);
	}

	@Override
	public <T> T get(int rowNo, String name) {
		return value.get(rowNo, name);
	}

	@Override
	public <T> T get(int rowNo, String name, Class<T> clazz) {
		return value.get(rowNo, name, clazz);
	}

	@Override
	public ValueHolder getHolder(int colNo) {
		return value.getHolder(colNo);
	}

	@Override
	public <T> T get(int colNo) {
		return value.get(colNo);
	}

	@Override
	public <T> T get(int colNo, Class<T> clazz) {
		return value.get(colNo, clazz);
	}

	@Override
	public ValueHolder getHolder(String name) {
		return value.getHolder(name);
	}

	@Override
	public <T> T get(String name) {
		return value.get(name);
	}

	@Override
	public <T> T get(String name, Class<T> clazz) {
		return value.get(name, clazz);
	}

	@Override
	public String getString(String name) {
		return value.getString(name);
	}

	@Override
	public BigDecimal getBigDecimal(String name) {
		// Looks the holder up by name through getHolder, which asks the wrapped value. The
		// converter then produces the BigDecimal, so the wrapped value's own getBigDecimal is
		// never used.
		return type.getDecimal(getHolder(name));
	}

	@Override
	public Date getDate(String name) {
		return type.getDate(getHolder(name));
	}

	@Override
	public Date getDatetime(String name) {
		return type.getDatetime(getHolder(name));
	}

	@Override
	public LocalDate getLocalDate(String name) {
		return type.getLocalDate(getHolder(name));
	}

	@Override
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
		// Booleans take two steps: the converter first builds a boolean holder from the named
		// holder, and that holder then yields the Boolean.
		return type.toBooleanHolder(getHolder(name)).getBoolean();
	}

	@Override
	public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass) {
		return value.getEnum(name, enumClass);
	}

	@Override
	public <T extends Enum<T>> Set<T> getEnumSet(String name, Class<T> enumClass) {
		return value.getEnumSet(name, enumClass);
	}

	@Override
	public ValueHolder getHolder() {
		return value.getHolder();
	}

	@Override
	public <T> T get() {
		return value.get();
	}

	@Override
	public <T> T get(Class<T> clazz) {
		return value.get(clazz);
	}

	@Override
	public String getString() {
		return value.getString();
	}

	@Override
	public BigDecimal getBigDecimal() {
		// The no-argument typed getters mirror the named ones: they read the wrapped value's
		// default holder and convert it in the same way.
		return type.getDecimal(getHolder());
	}

	@Override
	public Date getDate() {
		return type.getDate(getHolder());
	}

	@Override
	public Date getDatetime() {
		return type.getDatetime(getHolder());
	}

	@Override
	public LocalDate getLocalDate() {
		return type.getLocalDate(getHolder());
	}

	@Override
	public LocalDateTime getLocalDatetime() {
		return type.getLocalDateTime(getHolder());
	}

	@Override
	public Integer getInteger() {
		return type.getInteger(getHolder());
	}

	@Override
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

	@Override
	public int size() {
		return value.size();
	}

	@Override
	public Object getMetadata() {
		return value.getMetadata();
	}

	@Override
	public Boolean getBoolean() {
		// Same two-step conversion as the named getBoolean, applied to the default holder.
		return type.toBooleanHolder(getHolder()).getBoolean();
	}
	
	@Override
	public boolean isEmpty() {
		return value.isEmpty();
	}

	@Override
	public boolean isBlank() {
		return value.isBlank();
	}

	@Override
	public Stream<MultiValue> stream() {
		return value.stream();
	}

	/**
	 * The proxy prints exactly the wrapped value's text.
	 */
	@Override
	public String toString() {
		return value.toString();
	}
}
