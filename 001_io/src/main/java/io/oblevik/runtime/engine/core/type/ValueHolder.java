package io.oblevik.runtime.engine.core.type;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * A single typed value of a parameter or context; holders of different types compare with each other.
 */
public interface ValueHolder extends Comparable<ValueHolder> {

    Object getValue();

    String getString();

    BigDecimal getBigDecimal();

    Double getDouble();

    Integer getInteger();

    Long getLong();

    Boolean getBoolean();

    Date getDate();

    Date getDatetime();

    LocalDate getLocalDate();

    LocalDateTime getLocalDateTime();

    int intValue();

    long longValue();

    double doubleValue();

    boolean booleanValue();

    boolean isNull();

    boolean isBlank();

    boolean isComparable();
}
