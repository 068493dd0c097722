/*
 * Bridges the Oblevik engine to the JavaScript scope: parameter reads go through value to
 * service.get with a ParamContext, and the typed getters take the holder of a non-empty result and
 * convert it with the shared TypeConverter. Function calls go through service.call and flows go
 * through service.flow, and the typed call variants convert the returned object the same way. The
 * overloads that take lookup tokens first turn them into an AdhocContext via createContext and
 * then delegate to the ParamContext form, so lookup and conversion logic lives in one place.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.core.AdhocContext;
import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.rhino.value.RhinoEmptyValue;
import io.oblevik.runtime.rhino.value.RhinoParamValue;
import io.oblevik.runtime.type.BooleanType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

/**
 * <p>Class provides functionality of the Oblevik runtime engine to the
 * Javascript scope.</p>
 */
public class RhinoOblevik {

    /**
     * Shared by all instances; call(String, Object...) passes it so that functions invoked without
     * a context still receive a non-null one.
     */
    private static final ParamContext EMPTY_CONTEXT = new OblevikContext();
    /**
     * Engine that receives every lookup, call and flow made here; set once in the constructor.
     */
    private final OblevikEngine service;
    /**
     * Singleton converter used for holder conversions, call-result conversions and the type
     * accessors.
     */
    private final TypeConverter type = TypeConverter.getInstance();

    public RhinoOblevik(OblevikEngine service) {
        this.service = service;
    }

    @FetchSuggestion("suggester.oblevik.get_str_ctx")
    public Object get(String param, ParamContext ctx) {
        // Numeric holders become a double or a long, so the script sees a plain number. Other
        // holders yield their raw value, and a missing or empty parameter yields null through
        // unwrap.
        ValueHolder holder = getHolder(param, ctx);
        if (holder instanceof NumberHolder) return holder.doubleValue();
        if (holder instanceof IntegerHolder) return holder.longValue();
        return unwrap(holder);
    }

    @FetchSuggestion("suggester.oblevik.get_str_obj")
    public Object get(String param, Object... tokens) {
        return get(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getString_str_ctx")
    public String getString(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        // getString, getNumber, getDate and getBoolean hand any holder to the converter; only get,
        // getDecimal and getInteger read numeric holders directly first.
        return toStringHolder(holder).getValue();
    }

    @FetchSuggestion("suggester.oblevik.getString_str_obj")
    public String getString(String param, Object... tokens) {
        return getString(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getNumber_str_ctx")
    public double getNumber(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        return toNumberHolder(holder).doubleValue();
    }

    @FetchSuggestion("suggester.oblevik.getNumber_str_obj")
    public double getNumber(String param, Object... tokens) {
        return getNumber(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getDecimal_str_ctx")
    public BigDecimal getDecimal(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        // Number and integer holders supply their BigDecimal directly; any other holder is first
        // converted through the number-holder path.
        if (holder instanceof NumberHolder || holder instanceof IntegerHolder) return holder.getBigDecimal();
        return toNumberHolder(holder).getBigDecimal();
    }

    @FetchSuggestion("suggester.oblevik.getDecimal_str_obj")
    public BigDecimal getDecimal(String param, Object... tokens) {
        return getDecimal(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getInteger_str_ctx")
    public Integer getInteger(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        // An IntegerHolder is read as is; a NumberHolder or any other holder goes through
        // toNumberHolder before getInteger.
        if (holder instanceof IntegerHolder) return holder.getInteger();
        return toNumberHolder(holder).getInteger();
    }

    @FetchSuggestion("suggester.oblevik.getInteger_str_obj")
    public Integer getInteger(String param, Object... tokens) {
        return getInteger(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getDate_str_ctx")
    public Date getDate(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        return toDateHolder(holder).getDate();
    }

    @FetchSuggestion("suggester.oblevik.getLocalDate_str_ctx")
    public LocalDate getLocalDate(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        return type.toLocalDateHolder(holder).getLocalDate();
    }

    @FetchSuggestion("suggester.oblevik.getLocalDateTime_str_ctx")
    public LocalDateTime getLocalDateTime(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        return type.toLocalDateTimeHolder(holder).getLocalDateTime();
    }

    @FetchSuggestion("suggester.oblevik.getDate_str_obj")
    public Date getDate(String param, Object... tokens) {
        return getDate(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getLocalDate_str_obj")
    public LocalDate getLocalDate(String param, Object... tokens) {
        return getLocalDate(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getLocalDateTime_str_obj")
    public LocalDateTime getLocalDateTime(String param, Object... tokens) {
        return getLocalDateTime(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getBoolean_str_ctx")
    public boolean getBoolean(String param, ParamContext ctx) {
        ValueHolder holder = getHolder(param, ctx);
        return toBooleanHolder(holder).booleanValue();
    }

    @FetchSuggestion("suggester.oblevik.getBoolean_str_obj")
    public boolean getBoolean(String param, Object... tokens) {
        return getBoolean(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getValue_str_ctx")
    public RhinoParamValue getValue(String param, ParamContext ctx) {
        ParamValue pv = value(param, ctx);
        // A missing parameter stays null for the script, while an empty one maps to the shared
        // empty value below.
        if (pv == null) return null;
        // an empty core value maps to the shared Rhino empty value
        if (pv.getClass() == EmptyParamValue.class) return RhinoEmptyValue.INSTANCE;
        return new RhinoParamValue(pv); // encapsulate core ParamValue into the RhinoParamValue class
    }

    @FetchSuggestion("suggester.oblevik.getValue_str_obj")
    public RhinoParamValue getValue(String param, Object... tokens) {
        return getValue(param, createContext(tokens));
    }

    @FetchSuggestion("suggester.oblevik.getParamValue_str_ctx")
    public ParamValue getParamValue(String param, ParamContext ctx) {
        // Returns the engine's ParamValue without the Rhino wrapper or the empty-value mapping
        // that getValue applies.
        return value(param, ctx);
    }

    @FetchSuggestion("suggester.oblevik.getParamValue_str_obj")
    public ParamValue getParamValue(String param, Object... tokens) {
        return value(param, tokens);
    }

    @FetchSuggestion("suggester.oblevik.getValue_str_ctx")
    public ParamValue value(String param, ParamContext ctx) {
        // Every parameter lookup in this class reaches the engine through this method.
        return service.get(param, ctx);
    }

    @FetchSuggestion("suggester.oblevik.getValue_str_obj")
    public ParamValue value(String param, Object... tokens) {
        return value(param, createContext(tokens));
    }

    @Deprecated
    @FetchSuggestion("suggester.oblevik.getNum")
    public double getNum(String param, ParamContext ctx) {
        // Lenient read with no conversion: a missing value gives 0.0, and a non-numeric holder
        // gives 0 instead of an exception.
        ParamValue pv = value(param, ctx);
        if (pv == null) return 0.0;
        ValueHolder holder = pv.getHolder();
        if (holder instanceof NumberHolder) return holder.doubleValue();
        if (holder instanceof IntegerHolder) return holder.longValue();
        return 0; // non-numeric values count as 0
    }

    @FetchSuggestion("suggester.oblevik.call_str_ctx_obj")
    public Object call(String functionName, ParamContext ctx, Object... args) {
        return service.call(functionName, ctx, args);
    }

    @FetchSuggestion("suggester.oblevik.call_str_ctx")
    public Object call(String functionName, ParamContext ctx) {
        // The cast makes null the args array itself, so the engine gets no argument array rather
        // than an array holding one null element.
        return call(functionName, ctx, (Object[]) null);
    }

    @FetchSuggestion("suggester.oblevik.call_str_obj")
    public Object call(String functionName, Object... args) {
        // Here the varargs are function arguments, not lookup tokens, and the call runs against
        // the shared EMPTY_CONTEXT.
        return service.call(functionName, EMPTY_CONTEXT, args);
    }

    @FetchSuggestion("suggester.oblevik.callValue")
    public RhinoParamValue callValue(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        // A raw engine ParamValue is wrapped and an already wrapped value passes through. Null
        // stays null, and any other result type fails with its class name in the message.
        if (value instanceof ParamValue) return new RhinoParamValue((ParamValue) value);
        if (value instanceof RhinoParamValue) return (RhinoParamValue) value;
        if (value == null) return null;
        throw new OblevikRuntimeException("Expected ParamValue but function returned class " + clazz(value));
    }

    @FetchSuggestion("suggester.oblevik.callNumber")
    public double callNumber(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        // Converting the untyped result is left to TypeConverter, as in the other typed call
        // variants below.
        return type.getNumber(value);
    }

    @FetchSuggestion("suggester.oblevik.callDecimal")
    public BigDecimal callDecimal(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getDecimal(value);
    }

    @FetchSuggestion("suggester.oblevik.callInteger")
    public Integer callInteger(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getInteger(value);
    }

    @FetchSuggestion("suggester.oblevik.callDate")
    public Date callDate(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getDate(value);
    }

    @FetchSuggestion("suggester.oblevik.callLocalDate")
    public LocalDate callLocalDate(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getLocalDate(value);
    }

    @FetchSuggestion("suggester.oblevik.callLocalDateTime")
    public LocalDateTime callLocalDateTime(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getLocalDateTime(value);
    }

    @FetchSuggestion("suggester.oblevik.callString")
    public String callString(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getString(value);
    }

    @FetchSuggestion("suggester.oblevik.callBoolean")
    public boolean callBoolean(String functionName, ParamContext ctx, Object... args) {
        Object value = call(functionName, ctx, args);
        return type.getBoolean(value);
    }

    public Map<String, Object> flow(String flowName, ParamContext ctx, Object... args) {
        FlowResult result = service.flow(flowName, ctx, args);
        // A null FlowResult becomes null, not an empty map.
        return result != null ? result.getResult() : null;
    }

    // TYPES .........................................................
    @FetchSuggestion("suggester.oblevik.getStringType")
    public StringType getStringType() {
        // The type accessors return the converter's type objects unchanged.
        return type.getStringType();
    }

    @FetchSuggestion("suggester.oblevik.getNumberType")
    public NumberType getNumberType() {
        return type.getNumberType();
    }

    @FetchSuggestion("suggester.oblevik.getIntegerType")
    public IntegerType getIntegerType() {
        return type.getIntegerType();
    }

    @FetchSuggestion("suggester.oblevik.getBooleanType")
    public BooleanType getBooleanType() {
        return type.getBooleanType();
    }

    @FetchSuggestion("suggester.oblevik.getDateType")
    public DateType getDateType() {
        return type.getDateType();
    }

    @FetchSuggestion("suggester.oblevik.getLocalDateType")
    public LocalDateType getLocalDateType() {
        return type.getLocalDateType();
    }

    @FetchSuggestion("suggester.oblevik.getLocalDateTimeType")
    public LocalDateTimeType getLocalDateTimeType() {
        return type.getLocalDateTimeType();
    }

    ValueHolder getHolder(String param, ParamContext ctx) {
        ParamValue value = value(param, ctx);
        // A null or zero-size value yields a null holder, which get turns into null and the other
        // getters pass on to the converter.
        return value != null && value.size() > 0 ? value.getHolder() : null;
    }

    private DateHolder toDateHolder(ValueHolder holder) {
        return type.toDateHolder(holder);
    }

    private NumberHolder toNumberHolder(ValueHolder holder) {
        return type.toNumberHolder(holder);
    }

    private BooleanHolder toBooleanHolder(ValueHolder holder) {
        return type.toBooleanHolder(holder);
    }

    private StringHolder toStringHolder(ValueHolder holder) {
        return type.toStringHolder(holder);
    }

    private Object unwrap(ValueHolder holder) {
        // Null-safe so that get can return null for an absent parameter.
        return holder != null ? holder.getValue() : null;
    }

    @FetchSuggestion("suggester.oblevik.createContext")
    public OblevikContext createContext(Object... args) {
        // Each call builds a new AdhocContext from the tokens in the order given.
        return new AdhocContext(args);
    }

    private String clazz(Object obj) {
        // Null-safe class name used in the callValue error message.
        return obj != null ? obj.getClass().getName() : null;
    }
}
