package io.oblevik.runtime.rhino.value;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wrapper of a {@link MultiValue} object, as a single data row
 * in matrix-like output set.
 */
public class RhinoMultiValue {

    private final MultiValue row;

    /**
     * Creates data row from data row of the output matrix.
     *
     * @param row data row
     */
    public RhinoMultiValue(MultiValue row) {
        this.row = row;
    }

    /**
     * Returns value holder positioned at specified index in data row.
     *
     * @param position matrix column position
     * @return value holder object
     */
    public ValueHolder getHolder(int position) {
        // Index checks and out-of-range behaviour come from the wrapped MultiValue.
        return row.getHolder(position);
    }

    /**
     * Returns value holder for a specified column in the data row.
     *
     * @param name column code
     * @return value holder
     */
    public ValueHolder getHolder(String name) {
        return row.getHolder(name);
    }

    /**
     * Returns a holder for first column of the data row.
     * This method is available for situations when a single
     * cell is returned by the parameter.
     * <p>
     * In case when a first cell results with an array - call
     * {@link #getArray()} instead in order to get array of value
     * holders instead.
     *
     * @return value holder object from first cell in data row
     */
    public ValueHolder getHolder() {
        // Position 0 is the first column, so a row with no columns depends on MultiValue's
        // handling of a missing index.
        return getHolder(0);
    }

    /**
     * Returns value from specified column.
     *
     * @param position index of a column
     * @param <T>      parsed value type
     * @return original value from matrix
     */
    public <T> T get(int position) {
        return row.get(position);
    }

    /**
     * Returns value from specified column using {@link MultiValue#get(int, Class)} method.
     *
     * @param position position of single cell
     * @param clazz    class of parsed return value
     * @param <T>      value type
     * @return value from specified position
     */
    public <T> T get(int position, Class<T> clazz) {
        return row.get(position, clazz);
    }

    /**
     * Returns value from specified column.
     *
     * @param name name of a column
     * @param <T>  parsed value type
     * @return original value from matrix
     */
    public <T> T get(String name) {
        return row.get(name);
    }

    /**
     * Returns value from specified column using {@link MultiValue#get(String, Class)} method.
     *
     * @param name name of simple cell
     * @param clazz    class of parsed return value
     * @param <T>      value type
     * @return value from specified column
     */
    public <T> T get(String name, Class<T> clazz) {
        return row.get(name, clazz);
    }

    /**
     * Returns value from first column.
     * This method is available for situations when a single
     * cell is returned by the parameter.
     *
     * @param <T> parsed type of the output
     * @return cell parsed to java object
     */
    public <T> T get() {
        // This covers parameters that return a single cell.
        return get(0);
    }

    /**
     * The first-column and named variants below follow this same pattern, converting the holder
     * through the shared TypeConverter.
     */
    public double getNumber(int position) {
        // The return type is a primitive double, so any missing-value handling belongs to
        // TypeConverter and cannot produce null here.
        return type.getNumber(getHolder(position));
    }

    public double getNumber(String name) {
        return type.getNumber(getHolder(name));
    }

    public double getNumber() {
        return getNumber(0);
    }

    public Integer getInteger(int position) {
        return type.getInteger(getHolder(position));
    }

    public Integer getInteger(String name) {
        return type.getInteger(getHolder(name));
    }

    public Integer getInteger() {
        return getInteger(0);
    }

    public Long getLong(int position) {
        return type.getLong(getHolder(position));
    }

    public Long getLong(String name) {
        return type.getLong(getHolder(name));
    }

    public Long getLong() {
        return getLong(0);
    }

    public BigDecimal getDecimal(int position) {
        return type.getDecimal(getHolder(position));
    }

    public BigDecimal getDecimal(String name) {
        return type.getDecimal(getHolder(name));
    }

    public BigDecimal getDecimal() {
        return getDecimal(0);
    }

    /**
     * The BigDecimal getters are aliases of the getDecimal family and produce the same conversion.
     */
    public BigDecimal getBigDecimal(int position) {
        return getDecimal(position);
    }

    public BigDecimal getBigDecimal(String name) {
        return getDecimal(name);
    }

    public BigDecimal getBigDecimal() {
        return getDecimal();
    }

    public Date getDate(int position) {
        return type.getDate(getHolder(position));
    }

    public Date getDate(String name) {
        return type.getDate(getHolder(name));
    }

    public Date getDate() {
        return getDate(0);
    }

    public Date getDatetime(int position) {
        return type.getDatetime(getHolder(position));
    }

    public Date getDatetime(String name) {
        return type.getDatetime(getHolder(name));
    }

    public Date getDatetime() {
        return getDatetime(0);
    }

    /**
     * The return type is a primitive boolean, so a null result from the converter would fail on
     * unboxing.
     */
    public boolean getBoolean(int position) {
        return type.getBoolean(getHolder(position));
    }

    public boolean getBoolean(String name) {
        return type.getBoolean(getHolder(name));
    }

    public boolean getBoolean() {
        return getBoolean(0);
    }

    /**
     * Returns string value of specified column.
     *
     * @param position column number to be parsed
     * @return string value in specified column
     */
    public String getString(int position) {
        return row.getString(position);
    }

    /**
     * Gets string value from single cell with specified name.
     *
     * @param name name of a column
     * @return string value from specified column
     */
    public String getString(String name) {
        return row.getString(name);
    }

    /**
     * Returns string value from the first cell of
     * the data row. The semantics is exactly like {@link #get()}
     * or {@link #getHolder()} method.
     *
     * @return string value from the first cell
     */
    public String getString() {
        return getString(0);
    }

    /**
     * Gets enum value of a given column.
     *
     * @param position column position
     * @param enumClass class of expected enum value
     * @param <T>       enum type
     * @return enum value matching code in the specified cell
     */
    public <T extends Enum<T>> T getEnum(int position, Class<T> enumClass) {
        return row.getEnum(position, enumClass);
    }

    /**
     * Gets enum value of a given column.
     *
     * @param name      column code
     * @param enumClass class of expected enum value
     * @param <T>       enum type
     * @return enum value matching code in the specified cell
     * @see MultiValue#getEnum(String, Class)
     */
    public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass) {
        return row.getEnum(name, enumClass);
    }

    /**
     * Returns value from specified column as an array of ValueHolder objects.
     *
     * @param position index of a column which value is to be returned
     * @return values of an expected column
     */
    public ValueHolder[] getArray(int position) {
        return row.getArray(position);
    }

    /**
     * Returns an array of value holder objects from first column of
     * the data row.
     *
     * @return array of value holders from first column
     */
    public ValueHolder[] getArray() {
        return getArray(0);
    }

    /**
     * Unwraps to array holding raw value objects of the data row.
     * Can be useful when communicating external libraries
     * taking raw object arrays as arguments.
     *
     * @return raw array of all unwrapped value objects
     */
    public Object[] unwrap() {
        return row.unwrap();
    }

    /**
     * Returns original multi-value object pointed
     * to be used by the wrapper.
     *
     * @return original data row
     */
    public MultiValue raw() {
        return row;
    }

    /**
     * The array must not be null. An empty array gives an empty result.
     */
    public double[] toNumberArray(ValueHolder[] array) {
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = type.getNumber(array[i]);
        }
        return result;
    }

    public String[] getStringArray(int position) {
        return row.getStringArray(position);
    }

    public String[] getStringArray(String name) {
        return row.getStringArray(name);
    }

    public String[] getStringArray() {
        return getStringArray(0);
    }

    public List<String> getStringList(int position) {
        // Arrays.asList creates a fixed-size view backed by the array, so set calls write into
        // that array and add calls throw.
        return Arrays.asList(getStringArray(position));
    }

    public List<String> getStringList(String name) {
        return Arrays.asList(getStringArray(name));
    }

    public List<String> getStringList() {
        return getStringList(0);
    }

    public Date[] getDateArray(int position) {
        return row.getDateArray(position);
    }

    public Date[] getDateArray(String name) {
        return row.getDateArray(name);
    }

    public Date[] getDateArray() {
        return getDateArray(0);
    }

    public List<Date> getDateList(int position) {
        return Arrays.asList(getDateArray(position));
    }

    public List<Date> getDateList(String name) {
        return Arrays.asList(getDateArray(name));
    }

    public List<Date> getDateList() {
        return getDateList(0);
    }

    public Integer[] getIntegerArray(int position) {
        return row.getIntegerArray(position);
    }

    public Integer[] getIntegerArray(String name) {
        return row.getIntegerArray(name);
    }

    public Integer[] getIntegerArray() {
        return getIntegerArray(0);
    }

    public List<Integer> getIntegerList(int position) {
        return Arrays.asList(getIntegerArray(position));
    }

    public List<Integer> getIntegerList(String name) {
        return Arrays.asList(getIntegerArray(name));
    }

    public List<Integer> getIntegerList() {
        // This is equivalent to getIntegerList(0).
        return Arrays.asList(getIntegerArray());
    }

    public double[] getNumberArray(int position) {
        // A non-array cell depends on how MultiValue.getArray handles it.
        return toNumberArray(row.getArray(position));
    }

    public double[] getNumberArray(String name) {
        return toNumberArray(row.getArray(name));
    }

    public double[] getNumberArray() {
        return toNumberArray(row.getArray(0));
    }

    public List<Double> getNumberList(int position) {
        return toNumberList(row.getArray(position));
    }

    public List<Double> getNumberList(String name) {
        return toNumberList(row.getArray(name));
    }

    public List<Double> getNumberList() {
        return toNumberList(row.getArray(0));
    }

    public BigDecimal[] getDecimalArray(int position) {
        return row.getBigDecimalArray(position);
    }

    public BigDecimal[] getDecimalArray(String name) {
        return row.getBigDecimalArray(name);
    }

    public BigDecimal[] getDecimalArray() {
        return getDecimalArray(0);
    }

    public List<BigDecimal> getDecimalList(int position) {
        return toDecimalList(row.getArray(position));
    }

    public List<BigDecimal> getDecimalList(String name) {
        return toDecimalList(row.getArray(name));
    }

    public List<BigDecimal> getDecimalList() {
        return getDecimalList(0);
    }

    /**
     * This is the boxed counterpart of toNumberArray, and the list has one entry per holder.
     */
    public List<Double> toNumberList(ValueHolder[] array) {
        List<Double> result = new ArrayList<>(array.length);
        for (ValueHolder e : array) {
            result.add(type.getNumber(e));
        }
        return result;
    }

    public List<BigDecimal> toDecimalList(ValueHolder[] array) {
        List<BigDecimal> result = new ArrayList<>(array.length);
        for (ValueHolder e : array) {
            result.add(type.getDecimal(e));
        }
        return result;
    }

    public Long[] getLongArray(int position) {
        return row.getLongArray(position);
    }

    public BigDecimal[] getBigDecimalArray(int position) {
        return row.getBigDecimalArray(position);
    }

    public ValueHolder[] getArray(String name) {
        return row.getArray(name);
    }

    public BigDecimal[] getBigDecimalArray(String name) {
        return row.getBigDecimalArray(name);
    }

    public Long[] getLongArray(String name) {
        return row.getLongArray(name);
    }

    @Override
    public String toString() {
        return row.toString();
    }

    public String toStringInline() {
        return row.toStringInline();
    }

    public int size() {
        return row.size();
    }

    public boolean isBlank() {
        return row.isBlank();
    }

    /**
     * This field is declared last but is static, so it is initialised before any instance method
     * can run.
     */
    private static final TypeConverter type = TypeConverter.getInstance();
}
