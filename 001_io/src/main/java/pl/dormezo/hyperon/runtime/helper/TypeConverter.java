/*
 * Converts arbitrary values into the engine's typed ValueHolder objects and into plain Java values
 * such as BigDecimal, Long, Date and LocalDate. Each toXHolder method first returns a holder that
 * is already of the wanted class, then handles a few direct shortcuts. Otherwise it unwraps any
 * holder to its raw value and hands it to the matching Type obtained from HyperonContext. The getX
 * methods and cast build on those holders, and toHolder picks a conversion by type name or holder
 * class through the static maps. The class keeps no per-call state and is used through one shared
 * instance.
 */
package pl.dormezo.hyperon.runtime.helper;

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

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.bool.BooleanHolder;
import org.tordetra.engine.types.date.DateHolder;
import org.tordetra.engine.types.date.DateType;
import org.tordetra.engine.types.date.LocalDateHolder;
import org.tordetra.engine.types.date.LocalDateType;
import org.tordetra.engine.types.datetime.DatetimeHolder;
import org.tordetra.engine.types.datetime.DatetimeType;
import org.tordetra.engine.types.datetime.LocalDateTimeHolder;
import org.tordetra.engine.types.datetime.LocalDateTimeType;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.integer.IntegerType;
import org.tordetra.engine.types.number.NumberHolder;
import org.tordetra.engine.types.number.NumberType;
import org.tordetra.engine.types.string.StringHolder;
import org.tordetra.engine.types.string.StringType;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.type.BooleanType;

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

    /**
     * Passed as the second argument of MathUtil.round in getDecimal(Object), so every decimal
     * produced here goes through that rounding.
     */
    private static final int NUMBER_HOLDER_CUTOFF = 12;

    /**
     * Maps each holder class to its type name, letting getType(Class) and toHolder(Object, Class)
     * reuse the name-based switches.
     */
    private static final Map<Class<? extends ValueHolder>, String> HOLDER_TO_TYPE;

    /**
     * One ready-made empty holder per class, returned by toHolder(Object, Class) for the literal
     * string "null"; the same instance goes to every caller.
     */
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

    /**
     * Anything other than a NumberHolder goes through getDecimal, so it is converted by the number
     * type and passed through MathUtil.round.
     */
    public NumberHolder toNumberHolder(Object obj) {
        if (obj instanceof NumberHolder) {
            return (NumberHolder) obj;
        } else {
            return new NumberHolder(getDecimal(obj));
        }
    }

    public double getNumber(Object obj) {
        return toNumberHolder(obj).doubleValue();
    }

    /**
     * Example: 2.345 with scale 2 gives 2.35, because the rounding is HALF_UP.
     */
    public double getNumber(Object obj, int scale) {
        return getDecimal(obj, scale).doubleValue();
    }

    public BigDecimal getDecimal(Object obj) {
        NumberHolder holder = convert(obj, getNumberType());
        return MathUtil.round(holder.getBigDecimal(), NUMBER_HOLDER_CUTOFF);
    }

    /**
     * Rounds HALF_UP to the scale and then strips trailing zeros. So 1.10 at scale 2 returns 1.1,
     * and 1200 at scale 0 returns 1.2E+3 with scale -2.
     */
    public BigDecimal getDecimal(Object obj, int scale) {
        return getDecimal(obj).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * Checks run from most specific to most general. A plain Number is truncated by longValue, so
     * a Double 2.9 gives 2. Strings and other objects take the full number conversion and then
     * NumberHolder.getLong. A null input gives a holder wrapping null without calling the number
     * type.
     */
    public IntegerHolder toIntegerHolder(Object obj) {
        if (obj instanceof IntegerHolder) {
            return (IntegerHolder) obj;
        }
        if (obj instanceof NumberHolder) {
            return new IntegerHolder(((NumberHolder) obj).getLong());
        }
        if (obj instanceof Number) {
            return new IntegerHolder(((Number) obj).longValue());
        }
        if (obj == null){
            return new IntegerHolder(null);
        }

        return new IntegerHolder(toNumberHolder(obj).getLong());
    }

    public Integer getInteger(Object obj) {
        return toIntegerHolder(obj).getInteger();
    }

    public Long getLong(Object obj) {
        return toIntegerHolder(obj).getLong();
    }

    /**
     * A Number is read as milliseconds since the epoch, so 0 gives the Date for the epoch instant.
     */
    public DateHolder toDateHolder(Object obj) {
        if (obj instanceof DateHolder) {
            return (DateHolder) obj;
        }
        if (obj instanceof Number) {
            long time = ((Number)obj).longValue();
            return new DateHolder(new Date(time));
        }

        return convert(obj, getDateType());
    }

    public Date getDate(Object obj) {
        return toDateHolder(obj).getDate();
    }

    public LocalDateHolder toLocalDateHolder(Object obj) {
        if (obj instanceof LocalDateHolder) {
            return (LocalDateHolder) obj;
        }
        // Epoch milliseconds become a date in the JVM's default time zone, so the same number can
        // give different days on machines in different zones.
        if (obj instanceof Number) {
            long time = ((Number)obj).longValue();
            return new LocalDateHolder(Instant.ofEpochMilli(time)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate());
        }

        return convert(obj, getLocalDateType());
    }

    public LocalDate getLocalDate(Object obj) {
        return toLocalDateHolder(obj).getLocalDate();
    }

    public DatetimeHolder toDatetimeHolder(Object obj) {
        if (obj instanceof DatetimeHolder) {
            return (DatetimeHolder) obj;
        }
        // A DateHolder is promoted by reusing its Date as is.
        if (obj instanceof DateHolder) {
            return new DatetimeHolder(((DateHolder) obj).getDate());
        }
        if (obj instanceof Number) {
            long time = ((Number)obj).longValue();
            return new DatetimeHolder(new Date(time));
        }

        return convert(obj, getDatetimeType());
    }

    public Date getDatetime(Object obj) {
        return toDatetimeHolder(obj).getDatetime();
    }

    public LocalDateTimeHolder toLocalDateTimeHolder(Object obj) {
        if (obj instanceof LocalDateTimeHolder) {
            return (LocalDateTimeHolder) obj;
        }
        if (obj instanceof LocalDateHolder) {
            return new LocalDateTimeHolder(((LocalDateHolder) obj).getLocalDateTime());
        }
        // Epoch milliseconds are read in the default zone, following the same rule as
        // toLocalDateHolder.
        if (obj instanceof Number) {
            long time = ((Number)obj).longValue();
            return new LocalDateTimeHolder(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId()));
        }

        return convert(obj, getLocalDateTimeType());
    }

    public LocalDateTime getLocalDateTime(Object obj) {
        return toLocalDateTimeHolder(obj).getLocalDateTime();
    }

    public StringHolder toStringHolder(Object obj) {
        if (obj instanceof StringHolder) {
            return (StringHolder) obj;
        }
        return new StringHolder(toString(obj));
    }

    public String getString(Object obj) {
        return toString(obj);
    }

    /**
     * Order matters. A String is returned as is before the holder and Date checks, and a Date is
     * formatted by the date type rather than the generic string type. Anything else falls through
     * to the string type's convert.
     */
    private String toString(Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof String){
            return ((String) obj);
        }

        if (obj instanceof ValueHolder) {
            return ((ValueHolder) obj).getString();
        }

        if (obj instanceof Date) {
            return getDateType().convert(obj).getString();
        }

        if (obj instanceof Clob) {
            return getClobAsString((Clob) obj);
        }

        return this.getStringType().convert(obj).getString();
    }

    /**
     * JDBC positions start at 1, so this reads the whole CLOB; a SQLException is wrapped in
     * HyperonRuntimeException.
     */
    private String getClobAsString(Clob clob) {
        try {
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            throw new HyperonRuntimeException("could not get string value from clob", e);
        }
    }

    /**
     * Every input that is not a BooleanHolder, including holders of other types, is unwrapped and
     * passed to the boolean type.
     */
    public BooleanHolder toBooleanHolder(Object obj) {
        if (obj instanceof BooleanHolder) {
            return (BooleanHolder) obj;
        }

        return convert(obj, getBooleanType());
    }

    public boolean getBoolean(Object obj) {
        return toBooleanHolder(obj).booleanValue();
    }

    /**
     * The name is lowercased first, so "localDate" from HyperonConstantsUtil matches the
     * "localdate" case here. An unknown name throws HyperonRuntimeException.
     */
    public ValueHolder toHolder(Object obj, String resultType) {
        switch (resultType.toLowerCase()){
            case STRING_TYPE:
                return toStringHolder(obj);
            case NUMBER_TYPE:
                return toNumberHolder(obj);
            case INTEGER_TYPE:
                return toIntegerHolder(obj);
            case BOOLEAN_TYPE:
                return toBooleanHolder(obj);
            case DATE_TYPE:
                return toDateHolder(obj);
            case DATETIME_TYPE:
                return toDatetimeHolder(obj);
            case LOCALDATE_TYPE:
                return toLocalDateHolder(obj);
            case LOCALDATETIME_TYPE:
                return toLocalDateTimeHolder(obj);
        }
        throw new HyperonRuntimeException("Unsupported conversion for type: [" + resultType + "]");
    }

    /**
     * Returns plain values: integer gives a Long, number gives a BigDecimal from getDecimal, and
     * boolean gives the holder's Boolean. Unlike toHolder, the name is not lowercased, so it must
     * match the constants exactly.
     */
    public Object cast(Object obj, String type) {
        switch (type) {
            case STRING_TYPE:
                return getString(obj);
            case INTEGER_TYPE:
                return getLong(obj);
            case NUMBER_TYPE:
                return getDecimal(obj);
            case BOOLEAN_TYPE:
                return toBooleanHolder(obj).getBoolean();
            case DATE_TYPE:
                return getDate(obj);
            case DATETIME_TYPE:
                return getDatetime(obj);
            case LOCALDATE_TYPE:
                return getLocalDate(obj);
            case LOCALDATETIME_TYPE:
                return getLocalDateTime(obj);
        }

        throw new HyperonRuntimeException("Type not supported: " + type);
    }

    /**
     * holderClass must be one of the eight classes in HOLDER_TO_TYPE, since its name is looked up
     * there and passed on to getType(String).
     */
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
                throw new HyperonRuntimeException("Type not supported: " + type);
        }
    }

    /**
     * Only the exact string "null" takes the shortcut; any other value, including a real null, is
     * converted through the type name mapped to holderClass.
     */
    public ValueHolder toHolder(Object obj, Class holderClass) {
        if (NULL_VALUE.equals(obj)) {
            return HOLDER_TO_NULL.get(holderClass);
        }

        return toHolder(obj, HOLDER_TO_TYPE.get(holderClass));
    }

    /**
     * Types are read from HyperonContext on every call, so they follow whatever that context
     * currently holds.
     */
    public StringType getStringType() {return HyperonContext.getStringType();}

    public NumberType getNumberType() {return HyperonContext.getNumberType();}

    public IntegerType getIntegerType() {return HyperonContext.getIntegerType();}

    public BooleanType getBooleanType() {return HyperonContext.getBooleanType();}

    public DateType getDateType() {return HyperonContext.getDateType();}

    public LocalDateType getLocalDateType() {return HyperonContext.getLocalDateType();}

    public DatetimeType getDatetimeType() {return HyperonContext.getDatetimeType();}

    public LocalDateTimeType getLocalDateTimeType() {return HyperonContext.getLocalDateTimeType();}

    /**
     * Sends a holder to the overload below; plain objects pass through unchanged.
     */
    private Object unwrap(Object obj){
        if (obj instanceof ValueHolder){
            return unwrap((ValueHolder) obj);
        }
        return obj;
    }

    private Object unwrap(ValueHolder holder) {
        return holder != null ? holder.getValue() : null;
    }

    /**
     * Holders are unwrapped first, so the engine type receives the raw value instead of the
     * wrapper.
     */
    private <H extends ValueHolder> H convert(Object obj, Type<H> type) {
        return type.convert(unwrap(obj));
    }

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final TypeConverter instance = new TypeConverter();

    public static TypeConverter getInstance() {
        return instance;
    }

    private TypeConverter() {
    }
}
