/*
 * Extends DefaultContext with a chainable set, a get that resolves dotted paths through nested
 * OblevikContext values, and typed getters that convert the looked-up value through a shared
 * TypeConverter. Scalar getters ask the converter for a holder and unwrap it, while the holder
 * getters return it as is. Static type fields are filled by initialize and read back through
 * static getters; the getters shown here never read them. Subclasses can override getNull to
 * change what a nested miss returns, and can store the SKIP_PARENT marker.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;
import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.engine.core.context.DefaultContext;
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
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.type.BooleanType;
import io.oblevik.runtime.type.TypesDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Context with typed accessors; dotted paths are resolved through nested Oblevik contexts.
 */
@SuppressWarnings("unused")
public class OblevikContext extends DefaultContext {

    /**
     * Static, so every context shares these; each is null until initialize has run.
     */
    private static StringType stringType;
    private static NumberType numberType;
    private static IntegerType integerType;
    private static BooleanType booleanType;
    private static DateType dateType;
    private static DatetimeType datetimeType;
    private static LocalDateType localDateType;
    private static LocalDateTimeType localDateTimeType;

    /**
     * Creates Oblevik Context.
     * @param args arguments passed on to the underlying context
     */
    public OblevikContext(Object... args) {
        super(args);
    }

    @FetchSuggestion("suggester.ctx.set")
    public OblevikContext set(@CtxPathParam String path, Object value) {
        // Storage is left to DefaultContext.with; returning this lets calls be chained.
        this.with(path, value);
        return this;
    }

    @Override
    @FetchSuggestion("suggester.ctx.get_str")
    public Object get(@CtxPathParam(unrecommended = CtxPathParam.CtxAttrType.VALUE) String path) {
        // The full path is tried first, so a key that itself contains dots wins over nested
        // resolution.
        Object obj = super.get(path);
        if (obj == null) {
            // For "order.customer.name", name is "order" and subpath "customer.name", and the
            // nested get repeats the split. With no dot, name is the whole path and subpath is "".
            String name = getFirstToken(path);
            String subpath = skipFirstToken(path);
            obj = super.get(name);

            // Only nested Oblevik contexts are descended into; any other value stored under the
            // first token is returned unchanged.
            if (obj instanceof OblevikContext sub) {
                Object result = sub.get(subpath);
                // A miss inside the nested context returns sub.getNull(), so the nested context's
                // subclass decides the fallback; the base class returns null.
                obj = (result != null) ? result : sub.getNull();
            }
        }
        return obj;
    }

    @FetchSuggestion("suggester.ctx.getFirst")
    public Object getFirst(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.COLLECTION) String path) {
        // Only Iterable values are considered; a non-iterable value, an empty iterable or a
        // missing path all give null.
        Object obj = get(path);
        if (obj instanceof Iterable) {
            Iterator it = ((Iterable)obj).iterator();
            if (it.hasNext()) {
                return it.next();
            }
        }
        return null;
    }

    private String getFirstToken(String path) {
        return StringUtils.substringBefore(path, ".");
    }

    private String skipFirstToken(String path) {
        return StringUtils.substringAfter(path, ".");
    }

    /**
     * Hook for subclasses; the value is returned when a dotted lookup reaches a nested context but
     * finds nothing there.
     */
    protected Object getNull() {
        return null;
    }

    @FetchSuggestion("suggester.ctx.getStringHolder")
    public StringHolder getStringHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // get(path) runs the full dotted resolution before the converter wraps the raw value in a
        // holder.
        return type.toStringHolder(get(path));
    }

    @Override
    @FetchSuggestion("suggester.ctx.getString")
    public String getString(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Overrides the base getString so that it gets dotted resolution and conversion through
        // the holder.
        return getStringHolder(path).getString();
    }

    @FetchSuggestion("suggester.ctx.getNumberHolder")
    public NumberHolder getNumberHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toNumberHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getDecimal")
    public BigDecimal getDecimal(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return getNumberHolder(path).getBigDecimal();
    }

    @FetchSuggestion("suggester.ctx.getNumber")
    public double getNumber(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Unboxes to a primitive double; the handling of a missing value rests with the holder's
        // doubleValue.
        return getNumberHolder(path).doubleValue();
    }

    @FetchSuggestion("suggester.ctx.getIntegerHolder")
    public IntegerHolder getIntegerHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toIntegerHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getInteger")
    public Integer getInteger(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Unlike its neighbours, this converts straight to Integer without building a holder.
        return type.getInteger(get(path));
    }

    @FetchSuggestion("suggester.ctx.getDateHolder")
    public DateHolder getDateHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toDateHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getDate")
    public Date getDate(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return getDateHolder(path).getDate();
    }

    @FetchSuggestion("suggester.ctx.getLocalDateHolder")
    public LocalDateHolder getLocalDateHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toLocalDateHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getLocalDate")
    public LocalDate getLocalDate(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return getLocalDateHolder(path).getLocalDate();
    }

    @FetchSuggestion("suggester.ctx.getDatetimeHolder")
    public DatetimeHolder getDatetimeHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toDatetimeHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getDatetime")
    public Date getDatetime(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return getDatetimeHolder(path).getDatetime();
    }

    @FetchSuggestion("suggester.ctx.getLocalDatetimeHolder")
    public LocalDateTimeHolder getLocalDatetimeHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toLocalDateTimeHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getLocalDatetime")
    public LocalDateTime getLocalDatetime(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return getLocalDatetimeHolder(path).getLocalDateTime();
    }

    @FetchSuggestion("suggester.ctx.getBooleanHolder")
    public BooleanHolder getBooleanHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toBooleanHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getBoolean")
    public boolean getBoolean(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Returns a primitive boolean taken from the holder's booleanValue.
        return getBooleanHolder(path).booleanValue();
    }

    /**
     * Do not use.
     */
    @FetchSuggestion("suggester.deprecated")
    public static void initialize(TypesDto dto) {
        // Every call overwrites all eight static fields, so the last initialize wins for every
        // context in the JVM.
        stringType = dto.getStringType();
        numberType = dto.getNumberType();
        integerType = dto.getIntegerType();
        booleanType = dto.getBooleanType();
        dateType = dto.getDateType();
        datetimeType = dto.getDatetimeType();
        localDateType = dto.getLocalDateType();
        localDateTimeType = dto.getLocalDateTimeType();
    }

    @FetchSuggestion("suggester.ctx.getStringType")
    public static StringType getStringType() {
        return stringType;
    }

    @FetchSuggestion("suggester.ctx.getNumberType")
    public static NumberType getNumberType() {
        return numberType;
    }

    @FetchSuggestion("suggester.ctx.getIntegerType")
    public static IntegerType getIntegerType() {
        return integerType;
    }

    @FetchSuggestion("suggester.ctx.getBooleanType")
    public static BooleanType getBooleanType() {
        return booleanType;
    }

    @FetchSuggestion("suggester.ctx.getDateType")
    public static DateType getDateType() {
        return dateType;
    }

    @FetchSuggestion("suggester.ctx.getLocalDateType")
    public static LocalDateType getLocalDateType() {
        return localDateType;
    }

    @FetchSuggestion("suggester.ctx.getDatetimeType")
    public static DatetimeType getDatetimeType() {
        return datetimeType;
    }

    @FetchSuggestion("suggester.ctx.getLocalDateTimeType")
    public static LocalDateTimeType getLocalDateTimeType() {
        return localDateTimeType;
    }

    @Override
    public String toString() {
        // Prints the level values, then only the keys of the user context, so stored values never
        // appear in the text.
        StringBuilder sb = new StringBuilder(64);
        sb.append("OblevikContext[");
        // Level values and the user context are each printed only when present, so an empty
        // context prints as "OblevikContext[]".
        if (this.getLevelValues() != null) {
            sb.append("levels=").append(Arrays.deepToString(this.getLevelValues()));
        }
        Map<String,Object> userCtx = getUserContext();
        if (userCtx != null && !userCtx.isEmpty()) {
            sb.append(" ctx=").append(userCtx.keySet());
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Shared converter behind every typed getter. It is fetched once when the class initializes,
     * which is before any instance method can use it.
     */
    private static TypeConverter type = TypeConverter.getInstance();
    /**
     * Identity sentinel: AdhocContext compares it with ==, and a match makes get return null
     * without asking the parent.
     */
    protected static final Object SKIP_PARENT = new Object();

}
