/*
 * Gives callers one object whose methods convert arbitrary values into numbers, decimals, dates,
 * strings, booleans and typed holders, and build MultiValue and ParamValue structures. Each
 * conversion method forwards its arguments unchanged to the TypeConverter fetched once in the
 * constructor, so the conversion rules are not in this class. The structure methods either
 * construct values directly or hand out fresh builders. The code-based overloads share one helper
 * that turns a list of codes into a code-to-position map.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.datetime.DatetimeHolder;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.rhino.helper.MultiValueBuilder;
import io.oblevik.runtime.rhino.helper.ParamValueBuilder;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class RhinoType {

    /**
     * Converter obtained from TypeConverter.getInstance() at construction; every get and to method
     * below delegates to it and adds no checks of its own.
     */
    private final TypeConverter type;

    public RhinoType() {
        this.type = TypeConverter.getInstance();
    }

    @FetchSuggestion("suggester.type.getNumber_obj")
    public double getNumber(Object obj) {
        return type.getNumber(obj);
    }

    @FetchSuggestion("suggester.type.getDecimal_obj")
    public BigDecimal getDecimal(Object obj) {
        return type.getDecimal(obj);
    }

    @FetchSuggestion("suggester.type.getInteger")
    public Integer getInteger(Object obj) {
        return type.getInteger(obj);
    }

    @FetchSuggestion("suggester.type.getDate")
    public Date getDate(Object obj) {
        return type.getDate(obj);
    }

    @FetchSuggestion("suggester.type.getDatetime")
    public Date getDatetime(Object obj) {
        return type.getDatetime(obj);
    }

    @FetchSuggestion("suggester.type.getLocalDate")
    public LocalDate getLocalDate(Object obj) {
        return type.getLocalDate(obj);
    }

    @FetchSuggestion("suggester.type.getLocalDateTime")
    public LocalDateTime getLocalDateTime(Object obj) {
        return type.getLocalDateTime(obj);
    }

    @FetchSuggestion("suggester.type.getBoolean")
    public boolean getBoolean(Object obj) {
        return type.getBoolean(obj);
    }

    @FetchSuggestion("suggester.type.getString")
    public String getString(Object obj) {
        return type.getString(obj);
    }

    /**
     * The scale overloads pass scale through to the converter together with obj.
     */
    @FetchSuggestion("suggester.type.getNumber_obj_number")
    public double getNumber(Object obj, int scale) {
        return type.getNumber(obj, scale);
    }

    @FetchSuggestion("suggester.type.getDecimal_obj_number")
    public BigDecimal getDecimal(Object obj, int scale) {
        return type.getDecimal(obj, scale);
    }
    
    @FetchSuggestion("suggester.type.toNumberHolder")
    public NumberHolder toNumberHolder(Object obj) {
        return type.toNumberHolder(obj);
    }
    
    @FetchSuggestion("suggester.type.toIntegerHolder")
    public IntegerHolder toIntegerHolder(Object obj) {
        return type.toIntegerHolder(obj);
    }
    
    @FetchSuggestion("suggester.type.toDateHolder")
    public DateHolder toDateHolder(Object obj) {
        return type.toDateHolder(obj);
    }
    
    @FetchSuggestion("suggester.type.toDatetimeHolder")
    public DatetimeHolder toDatetimeHolder(Object obj) {
        return type.toDatetimeHolder(obj);
    }

    @FetchSuggestion("suggester.type.toLocalDateHolder")
    public LocalDateHolder toLocalDateHolder(Object obj) {
        return type.toLocalDateHolder(obj);
    }

    @FetchSuggestion("suggester.type.toLocalDateTimeHolder")
    public LocalDateTimeHolder toLocalDateTimeHolder(Object obj) {
        return type.toLocalDateTimeHolder(obj);
    }

    @FetchSuggestion("suggester.type.toStringHolder")
    public StringHolder toStringHolder(Object obj) {
        return type.toStringHolder(obj);
    }
    
    @FetchSuggestion("suggester.type.toBooleanHolder")
    public BooleanHolder toBooleanHolder(Object obj) {
        return type.toBooleanHolder(obj);
    }
    
    @FetchSuggestion("suggester.type.toMultiValue_objArr_stringArr")
    public MultiValue toMultiValue(Object[] row, String... codes) {
        return new MultiValue(row, toIndexMap(codes));
    }
    
    /**
     * Uses the given map as is, which lets many rows share one map instead of building a new one
     * per call.
     */
    @FetchSuggestion("suggester.type.toMultiValue_objArr_map")
    public MultiValue toMultiValue(Object[] row, Map<String, Integer> indexMap) {
        return new MultiValue(row, indexMap);
    }
    
    /**
     * Returns a new builder on every call; this object keeps nothing between calls.
     */
    @FetchSuggestion("suggester.type.multiValue")
    public MultiValueBuilder multiValue() {
        return new MultiValueBuilder();
    }
    
    /**
     * Rows keep the order given; a call with no rows passes an empty array.
     */
    @FetchSuggestion("suggester.type.toParamValue_multiValueArr")
    public ParamValue toParamValue(MultiValue... rows) {
        return new ParamValueImpl(rows);
    }
    
    @Deprecated
    @FetchSuggestion("suggester.type.toParamValue_stringArr_obj")
    public ParamValue toParamValue(String[] codes, Object[][] matrix) {
        // One index map is built from codes and reused for every row, so each matrix row is read
        // with the same code positions and row i becomes rows[i]; codes and matrix must be
        // non-null.
        Map<String, Integer> indexMap = toIndexMap(codes);
        MultiValue[] rows = new MultiValue[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            rows[i] = toMultiValue(matrix[i], indexMap);
        }
        return new ParamValueImpl(rows);
    }
    
    @FetchSuggestion("suggester.type.paramValue")
    public ParamValueBuilder paramValue() {
        return new ParamValueBuilder();
    }
    
    @FetchSuggestion("suggester.type.wrap")
    public RhinoParamValue wrap(ParamValue pv) {
        return new RhinoParamValue(pv);
    }
    
    /**
     * TreeMap keeps codes sorted rather than in input order, and its natural ordering needs
     * non-null codes. A code listed twice keeps its last position, since the later put replaces
     * the earlier one: "a", "b", "a" gives {a=2, b=1}.
     */
    private Map<String, Integer> toIndexMap(String... outCodes) {
        Map<String, Integer> indexMap = new TreeMap<>();
        for (int i = 0; i<outCodes.length; i++) {
            indexMap.put(outCodes[i], i);
        }
        return indexMap;
    }

}
