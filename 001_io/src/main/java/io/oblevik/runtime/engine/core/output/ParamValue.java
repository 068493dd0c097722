package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Result of a parameter: rows of output values. Accessors without a row number read the first row;
 * a column is given by its position or by the output level name.
 */
public interface ParamValue extends Iterable<MultiValue> {

    MultiValue row(int rowNo);

    MultiValue row();

    List<MultiValue> rows();

    @Override
    Iterator<MultiValue> iterator();

    ValueHolder getHolder(int rowNo, int colNo);

    <T> T get(int rowNo, int colNo);

    <T> T get(int rowNo, int colNo, Class<T> clazz);

    ValueHolder getHolder(int rowNo, String name);

    <T> T get(int rowNo, String name);

    <T> T get(int rowNo, String name, Class<T> clazz);

    ValueHolder getHolder(int colNo);

    <T> T get(int colNo);

    <T> T get(int colNo, Class<T> clazz);

    ValueHolder getHolder(String name);

    <T> T get(String name);

    <T> T get(String name, Class<T> clazz);

    String getString(String name);

    BigDecimal getBigDecimal(String name);

    Date getDate(String name);

    Date getDatetime(String name);

    LocalDate getLocalDate(String name);

    LocalDateTime getLocalDatetime(String name);

    Integer getInteger(String name);

    Long getLong(String name);

    Boolean getBoolean(String name);

    <T extends Enum<T>> T getEnum(String name, Class<T> enumClass);

    <T extends Enum<T>> Set<T> getEnumSet(String name, Class<T> enumClass);

    ValueHolder getHolder();

    <T> T get();

    <T> T get(Class<T> clazz);

    String getString();

    BigDecimal getBigDecimal();

    Date getDate();

    Date getDatetime();

    LocalDate getLocalDate();

    LocalDateTime getLocalDatetime();

    Integer getInteger();

    Long getLong();

    Boolean getBoolean();

    <T extends Enum<T>> T getEnum(Class<T> enumClass);

    <T extends Enum<T>> Set<T> getEnumSet(Class<T> enumClass);

    /**
     * @return number of rows
     */
    int size();

    /**
     * @return definition of the parameter that gave this value, or null
     */
    Object getMetadata();

    boolean isEmpty();

    /**
     * @return true when every row is blank (so an empty value is blank too)
     */
    boolean isBlank();

    Stream<MultiValue> stream();
}
