/*
 * Base class shared by the builtin util functions, holding helpers that subclasses such as the to
 * and trim functions combine inside their call implementations. All helpers share one static
 * TypeConverter. The helpers cover type checks and conversion (isValid with convert), normalising
 * arrays and iterables into fresh lists (toList), and index validation. They also cover context
 * path detection, a mixed integer/decimal check and uniform error construction. Every error
 * message is prefixed with the function code, so a failure in the to function reads "Util function
 * 'to': ...".
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.builtin.utils.IdentifyValueUtil;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public abstract class UtilFunction {

    protected static final TypeConverter converter = TypeConverter.getInstance();

    public abstract Object call(OblevikContext ctx, Object[] args);

    /**
     * The first branch that matches decides the result, and any exception from the converter makes
     * the value invalid. When object is already an instance of type, validity depends on convert.
     * convert returns null for types outside its list, so for example an Integer checked against
     * Integer.class is invalid.
     */
    protected <T> boolean isValid(Object object, Class<T> type) {
        try {
            if (type.isInstance(object)) {
                return convert(object, type) != null;
            } else if (object instanceof String && Number.class.isAssignableFrom(type)) {
                return converter.getDecimal(object) != null;
            } else if (object instanceof String && Boolean.class.isAssignableFrom(type)) {
                // For a Boolean target the string is valid when it parses, so "false" counts as
                // valid too.
                return converter.toBooleanHolder(object).getBoolean() != null;
            } else if (Date.class.isAssignableFrom(type) && object instanceof Date) {
                return true;
            } else if (LocalDate.class.isAssignableFrom(type) && object instanceof LocalDate) {
                return true;
            } else if (LocalDateTime.class.isAssignableFrom(type) && object instanceof LocalDateTime) {
                return true;
            }
        } catch (Exception exception) {
            return false;
        }

        return false;
    }

    /**
     * Returns empty unless identify classifies text as an integer holder; the token then selects
     * the DateToken that builds the amount from that integer.
     */
    protected Optional<TemporalAmount> toTemporalAmount(String text, String token) {
        var holder = IdentifyValueUtil.identify(text);
        if (holder.isPresent() && holder.get() instanceof IntegerHolder number) {
            TemporalAmount temporalAmount = DateToken.find(token).toTemporalAmount(number.getInteger());
            return Optional.of(temporalAmount);
        }

        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private <T> T convert(Object object, Class<T> type) {
        if (type.equals(Date.class)) {
            return (T) converter.getDate(object);
        } else if (type.equals(LocalDate.class)) {
            return (T) converter.getLocalDate(object);
        } else if (type.equals(LocalDateTime.class)) {
            return (T) converter.getLocalDateTime(object);
        } else if (type.equals(Number.class)) {
            return (T) Double.valueOf(converter.getNumber(object));
        } else if (type.equals(BigDecimal.class)) {
            return (T) converter.getDecimal(object);
        } else if (type.equals(String.class)) {
            return (T) converter.getString(object);
        }

        return null;
    }

    /**
     * Returns null for null, for the param and multi value wrappers and for anything not
     * array-like or iterable, and callers treat null as "not a list". Otherwise it always returns
     * a new ArrayList, so callers can change it without touching the source.
     */
    protected List<Object> toList(Object object) {
        if (object == null
            || object instanceof ParamValue
            || object instanceof MultiValue
            || object instanceof RhinoParamValue) {
            return null;
        }
        // Reflection covers primitive arrays as well, boxing each element, for example an int[] of
        // {1, 2} becomes [1, 2].
        if (object.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(object); i++) {
                list.add(Array.get(object, i));
            }
            return list;
        }
        if (object instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        if (object instanceof Collection<?> collection) {
            return new ArrayList<>(collection);
        }
        // CharSequence is excluded so that a string type which also implements Iterable is not
        // split into elements.
        if (object instanceof Iterable<?> iterable && !(object instanceof CharSequence)) {
            List<Object> list = new ArrayList<>();
            iterable.forEach(list::add);
            return list;
        }
        return null;
    }

    /**
     * Guarantees a non-negative int. The upper bound is not checked here, so callers clamp it
     * against the length themselves. A converter failure is wrapped with the offending argument in
     * the message, and a null argument or null conversion result is reported as a missing index.
     */
    protected int toIndex(String code, Object arg) {
        Integer index;
        try {
            index = arg == null ? null : converter.getInteger(arg);
        } catch (RuntimeException exception) {
            throw createOblevikRuntimeException(code, "index must be an integer, got '" + arg + "'", exception);
        }
        if (index == null) {
            throw createOblevikRuntimeException(code, "missing index argument");
        }
        if (index < 0) {
            throw createOblevikRuntimeException(code, "index must not be negative, got " + index);
        }

        return index;
    }

    /**
     * For "order.id" that is not itself a key, the path counts only if "order" is a key, its value
     * is an OblevikContext and looking up the full path gives a non-null value.
     */
    protected boolean isContextPath(OblevikContext ctx, String key) {
        if (key == null || key.isBlank()) {
            return false;
        }

        if (ctx.has(key)) {
            return true;
        }
        // Also handle the case where the first dot alias is actually a context object

        // Without a dot after the first character there is no nested context to check
        var dot = key.indexOf('.');
        if (dot <= 0) {
            return false;
        }

        var firstToken = key.substring(0, dot);
        return ctx.has(firstToken) && ctx.get(firstToken) instanceof OblevikContext && ctx.get(key) != null;
    }

    /**
     * True only when exactly one side is an IntegerHolder and the other a NumberHolder. Two
     * holders of the same kind give false.
     */
    protected boolean isMixedNumbers(ValueHolder left, ValueHolder right) {
        return left instanceof IntegerHolder && right instanceof NumberHolder
            || left instanceof NumberHolder && right instanceof IntegerHolder;
    }

    protected OblevikRuntimeException createOblevikRuntimeException(String code, String message) {
        return new OblevikRuntimeException("Util function '" + code + "': " + message);
    }

    protected OblevikRuntimeException createOblevikRuntimeException(String code, String message, RuntimeException reason) {
        return new OblevikRuntimeException("Util function '" + code + "': " + message, reason);
    }
}
