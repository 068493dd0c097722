package io.oblevik.runtime.helper;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.DatetimeHolder;
import io.oblevik.runtime.engine.types.datetime.DatetimeType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeHolder;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.type.BooleanType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import lombok.Generated;

public class TypeConverter {

    public static final String NUMBER_TYPE = "number";
    public static final String INTEGER_TYPE = "integer";
    public static final String STRING_TYPE = "string";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String DATE_TYPE = "date";
    public static final String LOCALDATE_TYPE = "localdate";
    public static final String DATETIME_TYPE = "datetime";
    public static final String LOCALDATETIME_TYPE = "localdatetime";
    public static final String NULL_VALUE = "null";

    private static final int NUMBER_HOLDER_CUTOFF = 12;
    private static final Map<Class<? extends ValueHolder>, String> HOLDER_TO_TYPE;
    private static final Map<Class<? extends ValueHolder>, ValueHolder> HOLDER_TO_NULL;

    static {
        Map<Class<? extends ValueHolder>, String> map = new HashMap<>();
        map.put(NumberHolder.class, NUMBER_TYPE);
        map.put(IntegerHolder.class, INTEGER_TYPE);
        map.put(StringHolder.class, STRING_TYPE);
        map.put(BooleanHolder.class, BOOLEAN_TYPE);
        map.put(DateHolder.class, DATE_TYPE);
        map.put(LocalDateHolder.class, LOCALDATE_TYPE);
        map.put(DatetimeHolder.class, DATETIME_TYPE);
        map.put(LocalDateTimeHolder.class, LOCALDATETIME_TYPE);
        HOLDER_TO_TYPE = Collections.unmodifiableMap(map);

        Map<Class<? extends ValueHolder>, ValueHolder> nulls = new HashMap<>();
        nulls.put(NumberHolder.class, new NumberHolder(null));
        nulls.put(IntegerHolder.class, new IntegerHolder(null));
        nulls.put(StringHolder.class, new StringHolder(null));
        nulls.put(BooleanHolder.class, new BooleanHolder(null));
        nulls.put(DateHolder.class, new DateHolder(null));
        nulls.put(LocalDateHolder.class, new LocalDateHolder(null));
        nulls.put(DatetimeHolder.class, new DatetimeHolder((Date) null));
        nulls.put(LocalDateTimeHolder.class, new LocalDateTimeHolder(null));
        HOLDER_TO_NULL = Collections.unmodifiableMap(nulls);
    }

    @Generated
    private TypeConverter() {
    }

    public NumberHolder toNumberHolder(Object value) {
        if (value instanceof NumberHolder)
            return (NumberHolder) value;

        return new NumberHolder(getDecimal(value));
    }

    public double getNumber(Object value) {
        return toNumberHolder(value).doubleValue();
    }

    public double getNumber(Object value, int scale) {
        return getDecimal(value, scale).doubleValue();
    }

    public BigDecimal getDecimal(Object value) {
        NumberHolder holder = convert(value, getNumberType());
        return MathUtil.round(holder.getBigDecimal(), NUMBER_HOLDER_CUTOFF);
    }

    public BigDecimal getDecimal(Object value, int scale) {
        return getDecimal(value).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public IntegerHolder toIntegerHolder(Object value) {
        if (value instanceof IntegerHolder)
            return (IntegerHolder) value;

        if (value instanceof NumberHolder)
            return new IntegerHolder(((NumberHolder) value).getLong());

        if (value instanceof Number)
            return new IntegerHolder(((Number) value).longValue());

        if (value == null)
            return new IntegerHolder(null);

        return new IntegerHolder(toNumberHolder(value).getLong());
    }

    public Integer getInteger(Object value) {
        return toIntegerHolder(value).getInteger();
    }

    public Long getLong(Object value) {
        return toIntegerHolder(value).getLong();
    }

    public DateHolder toDateHolder(Object value) {
        if (value instanceof DateHolder)
            return (DateHolder) value;

        if (value instanceof Number) {
            long time = ((Number) value).longValue();
            return new DateHolder(new Date(time));
        }

        return convert(value, getDateType());
    }

    public Date getDate(Object value) {
        return toDateHolder(value).getDate();
    }

    public LocalDateHolder toLocalDateHolder(Object value) {
        if (value instanceof LocalDateHolder)
            return (LocalDateHolder) value;

        if (value instanceof Number) {
            long time = ((Number) value).longValue();
            return new LocalDateHolder(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate());
        }

        return convert(value, getLocalDateType());
    }

    public LocalDate getLocalDate(Object value) {
        return toLocalDateHolder(value).getLocalDate();
    }

    public DatetimeHolder toDatetimeHolder(Object value) {
        if (value instanceof DatetimeHolder)
            return (DatetimeHolder) value;

        if (value instanceof DateHolder)
            return new DatetimeHolder(((DateHolder) value).getDate());

        if (value instanceof Number) {
            long time = ((Number) value).longValue();
            return new DatetimeHolder(new Date(time));
        }

        return convert(value, getDatetimeType());
    }

    public Date getDatetime(Object value) {
        return toDatetimeHolder(value).getDatetime();
    }

    public LocalDateTimeHolder toLocalDateTimeHolder(Object value) {
        if (value instanceof LocalDateTimeHolder)
            return (LocalDateTimeHolder) value;

        if (value instanceof LocalDateHolder)
            return new LocalDateTimeHolder(((LocalDateHolder) value).getLocalDateTime());

        if (value instanceof Number) {
            long time = ((Number) value).longValue();
            return new LocalDateTimeHolder(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId()));
        }

        return convert(value, getLocalDateTimeType());
    }

    public LocalDateTime getLocalDateTime(Object value) {
        return toLocalDateTimeHolder(value).getLocalDateTime();
    }

    public StringHolder toStringHolder(Object value) {
        if (value instanceof StringHolder)
            return (StringHolder) value;

        return new StringHolder(toString(value));
    }

    public String getString(Object value) {
        return toString(value);
    }

    private String toString(Object value) {
        if (value == null)
            return null;

        if (value instanceof String)
            return (String) value;

        if (value instanceof ValueHolder)
            return ((ValueHolder) value).getString();

        if (value instanceof Date)
            return getDateType().convert(value).getString();

        if (value instanceof Clob)
            return getClobAsString((Clob) value);

        return getStringType().convert(value).getString();
    }

    private String getClobAsString(Clob clob) {
        try {
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            throw new OblevikRuntimeException("could not get string value from clob", e);
        }
    }

    public BooleanHolder toBooleanHolder(Object value) {
        if (value instanceof BooleanHolder)
            return (BooleanHolder) value;

        return convert(value, getBooleanType());
    }

    public boolean getBoolean(Object value) {
        return toBooleanHolder(value).booleanValue();
    }

    public ValueHolder toHolder(Object value, String type) {
        switch (type.toLowerCase()) {
            case STRING_TYPE:
                return toStringHolder(value);
            case NUMBER_TYPE:
                return toNumberHolder(value);
            case INTEGER_TYPE:
                return toIntegerHolder(value);
            case BOOLEAN_TYPE:
                return toBooleanHolder(value);
            case DATE_TYPE:
                return toDateHolder(value);
            case DATETIME_TYPE:
                return toDatetimeHolder(value);
            case LOCALDATE_TYPE:
                return toLocalDateHolder(value);
            case LOCALDATETIME_TYPE:
                return toLocalDateTimeHolder(value);
            default:
                throw new OblevikRuntimeException("Unsupported conversion for type: [" + type + "]");
        }
    }

    public Object cast(Object value, String type) {
        switch (type) {
            case STRING_TYPE:
                return getString(value);
            case INTEGER_TYPE:
                return getLong(value);
            case NUMBER_TYPE:
                return getDecimal(value);
            case DATE_TYPE:
                return getDate(value);
            case DATETIME_TYPE:
                return getDatetime(value);
            case LOCALDATE_TYPE:
                return getLocalDate(value);
            case LOCALDATETIME_TYPE:
                return getLocalDateTime(value);
            case BOOLEAN_TYPE:
                return toBooleanHolder(value).getBoolean();
            default:
                throw new OblevikRuntimeException("Type not supported: " + type);
        }
    }

    public Type<? extends ValueHolder> getType(Class<? extends ValueHolder> holderClass) {
        String type = HOLDER_TO_TYPE.get(holderClass);
        return getType(type);
    }

    public Type<? extends ValueHolder> getType(String type) {
        switch (type) {
            case STRING_TYPE:
                return getStringType();
            case INTEGER_TYPE:
                return getIntegerType();
            case NUMBER_TYPE:
                return getNumberType();
            case BOOLEAN_TYPE:
                return getBooleanType();
            case DATE_TYPE:
                return getDateType();
            case DATETIME_TYPE:
                return getDatetimeType();
            case LOCALDATE_TYPE:
                return getLocalDateType();
            case LOCALDATETIME_TYPE:
                return getLocalDateTimeType();
            default:
                throw new OblevikRuntimeException("Type not supported: " + type);
        }
    }

    public ValueHolder toHolder(Object value, Class holderClass) {
        // the literal "null" maps to an empty holder of the requested class
        if (NULL_VALUE.equals(value))
            return HOLDER_TO_NULL.get(holderClass);

        return toHolder(value, HOLDER_TO_TYPE.get(holderClass));
    }

    public StringType getStringType() {
        return OblevikContext.getStringType();
    }

    public NumberType getNumberType() {
        return OblevikContext.getNumberType();
    }

    public IntegerType getIntegerType() {
        return OblevikContext.getIntegerType();
    }

    public BooleanType getBooleanType() {
        return OblevikContext.getBooleanType();
    }

    public DateType getDateType() {
        return OblevikContext.getDateType();
    }

    public LocalDateType getLocalDateType() {
        return OblevikContext.getLocalDateType();
    }

    public DatetimeType getDatetimeType() {
        return OblevikContext.getDatetimeType();
    }

    public LocalDateTimeType getLocalDateTimeType() {
        return OblevikContext.getLocalDateTimeType();
    }

    private Object unwrap(Object value) {
        if (value instanceof ValueHolder)
            return unwrap((ValueHolder) value);

        return value;
    }

    private Object unwrap(ValueHolder holder) {
        return holder != null ? holder.getValue() : null;
    }

    private <H extends ValueHolder> H convert(Object value, Type<H> type) {
        return type.convert(unwrap(value));
    }

    private static final TypeConverter instance = new TypeConverter();

    public static TypeConverter getInstance() {
        return TypeConverter.instance;
    }
}
