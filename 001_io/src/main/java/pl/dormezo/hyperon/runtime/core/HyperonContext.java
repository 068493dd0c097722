/*
 * Legacy parameter context on top of DefaultContext that adds a chainable set, a dotted-path
 * fallback into nested HyperonContext values, and typed getters. Each typed getter reads the raw
 * value through get(path), which subclasses such as AdhocContext override, and converts it with
 * the shared TypeConverter, mostly via a holder that is then unwrapped. The engine type objects
 * sit in static fields written only by initialize and shared by all instances, so the static type
 * getters return null until initialize has run.
 */
package pl.dormezo.hyperon.runtime.core;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.annotated.annotations.CtxPathParam;
import org.tordetra.engine.annotated.annotations.FetchSuggestion;
import org.tordetra.engine.core.context.DefaultContext;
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

import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.hyperon.runtime.type.BooleanType;
import pl.dormezo.hyperon.runtime.type.TypesDto;

/**
 * Legacy Hyperon context.
 *
 */
@Deprecated
public class HyperonContext extends DefaultContext {

    /**
     * These eight fields are static, so one initialize call sets them for every context; they stay
     * null until then.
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
     * Converter used by every typed getter, obtained once from TypeConverter.getInstance() when
     * the class is initialised.
     */
    private static TypeConverter type = TypeConverter.getInstance();


    public HyperonContext(Object... args) {
        super(args);
    }

    /**
     * Stores through DefaultContext.with and returns this, so calls chain: ctx.set("a",
     * 1).set("b", 2).
     */
    @FetchSuggestion("suggester.ctx.set")
    public HyperonContext set(@CtxPathParam String path, Object value) {
        with(path, value);

        return this;
    }

    /*
     * GETTERS FOR ALL TYPES. ------------------------------------------------------------------------------
     */

    @Override
    @FetchSuggestion("suggester.ctx.get_str")
    public Object get(@CtxPathParam(unrecommended = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Whole-path lookup comes first; the split below runs only when it yields null.
        Object obj = super.get(path);

        if (obj == null) {
            // For "policy.insured.age" name is "policy" and subpath is "insured.age"; with no dot,
            // name is the whole path and subpath is empty.
            String name = getFirstToken(path);
            String subpath = skipFirstToken(path);

            obj = super.get(name);

            // Only a nested HyperonContext is searched further; its own get may split the subpath
            // again, so "a.b.c" descends one level per dot.
            if (obj instanceof HyperonContext) {
                Object result = ((HyperonContext) obj).get(subpath);
                // When the nested lookup gives null, the nested context's getNull() is returned,
                // letting a subclass supply its own value for a missing entry.
                obj = (result != null) ? result : ((HyperonContext) obj).getNull();
            }
        }

        return obj;
    }

    @FetchSuggestion("suggester.ctx.getFirst")
    public Object getFirst(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.COLLECTION) String path) {
        // Returns the first element only for Iterable values; an empty Iterable, a missing value,
        // or a non-Iterable such as an array or a Map gives null.
        Object obj = get(path);

        if (obj instanceof Iterable) {
            Iterator it = ((Iterable) obj).iterator();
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
     * Hook for the nested-miss case in get; the base version returns null.
     */
    protected Object getNull() {
        return null;
    }

    /*
     * Strings / STRING ---------------------------------------------------------------------------------
     */

    @FetchSuggestion("suggester.ctx.getStringHolder")
    public StringHolder getStringHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Typed getters call get(path) on the runtime class, so an override such as AdhocContext's
        // parent fallback also applies to every typed read.
        return type.toStringHolder(get(path));
    }

    @Override
    @FetchSuggestion("suggester.ctx.getString")
    public String getString(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Unwraps the holder built by getStringHolder; most value getters below follow this
        // holder-then-unwrap pattern.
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
        // Primitive double from the number holder; getDecimal reads the same holder as BigDecimal.
        return getNumberHolder(path).doubleValue();
    }

    @FetchSuggestion("suggester.ctx.getIntegerHolder")
    public IntegerHolder getIntegerHolder(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        return type.toIntegerHolder(get(path));
    }

    @FetchSuggestion("suggester.ctx.getInteger")
    public Integer getInteger(@CtxPathParam(allowed = CtxPathParam.CtxAttrType.VALUE) String path) {
        // Unlike its siblings, goes straight through TypeConverter.getInteger without building an
        // IntegerHolder.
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
        // Returns java.util.Date like getDate, but read from the datetime holder rather than the
        // date holder.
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
        return getBooleanHolder(path).booleanValue();
    }

    /**
     * Copies all eight types from the dto into the static fields; a later call overwrites them for
     * every context, and any type the dto leaves null becomes null here.
     */
    @FetchSuggestion("suggester.deprecated")
    public static void initialize(TypesDto dto) {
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
        // Returns what the last initialize call stored, or null before the first; the other static
        // type getters work the same way.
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
        // Prints level values with Arrays.deepToString, so nested arrays show their contents, and
        // only the keys of the user context, never its values; each part is left out when null,
        // and ctx also when empty.
        StringBuilder sb = new StringBuilder(64);
        sb.append("HyperonContext[");

        if (getLevelValues() != null) {
            sb.append("levels=").append(Arrays.deepToString(getLevelValues()));
        }
        Map<String, Object> userCtx = getUserContext();
        if (userCtx != null && !userCtx.isEmpty()) {
            sb.append(" ctx=").append(userCtx.keySet());
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Identity-compared marker: AdhocContext.get turns a stored SKIP_PARENT into null without
     * consulting its parent, so storing it hides a parent value.
     */
    protected static final Object SKIP_PARENT = new Object();
}
