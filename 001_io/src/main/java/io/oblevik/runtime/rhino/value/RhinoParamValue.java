package io.oblevik.runtime.rhino.value;

import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.engine.core.exception.TordeTraException;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.util.Formatter;
import io.oblevik.runtime.engine.util.Printer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper of a matrix of values available in Javascript.
 * <p>
 * For every data retrieving method there are two signatures:
 * one hinted method that allows to position in the internal data
 * structure by column code specified within matrix. Second
 * way of retrieving is found in integer based getters that
 * specify the column index to find a proper result.
 * <p>
 * The result methods in the instance of the class could be
 * divided into two groups. First of them is defined through
 * bunch of methods operating directly on matrix, without any
 * pointing into the data - these methods have row number included
 * in the method signature. Rest of them call proper methods
 * defined in {@link RhinoMultiValue} instance available for
 * every object of the class.
 * <p>
 * Methods without a row number address the first row of the matrix.
 * <p>
 * Output cell coordinates index from top to down and left to right.
 * The first coordinate in row number and second one is column number.
 * First index is always zero.
 * <p>
 * Accessing a non-existing row throws {@link InvalidRowIndexException}.
 * The {@link #isEmpty()} method verifies if matrix is entirely empty.
 * {@link RhinoEmptyValue} is an empty variant whose getters return nulls.
 *
 * @see ParamValue
 * @see RhinoMultiValue
 */
public class RhinoParamValue {

    /**
     * The row array is filled once in the constructor and never replaced.
     */
    private final RhinoMultiValue[] rows;

    /**
     * Creates plug-in wrapper based on given parameter value object.
     * Every row of the parameter value is wrapped in {@link RhinoMultiValue}.
     *
     * @param value parametric value associated with wrapper
     */
    public RhinoParamValue(ParamValue value) {
        // Every row is wrapped once up front, so row lookups do not allocate.
        int size = value.size();
        rows = new RhinoMultiValue[size];
        for (int i = 0; i < size; i++) {
            rows[i] = new RhinoMultiValue(value.row(i));
        }
    }

    /**
     * Creates wrapper without any rows, used by {@link RhinoEmptyValue}.
     */
    public RhinoParamValue() {
        this.rows = new RhinoMultiValue[0];
    }

    /**
     * Returns wrapper for a row with a given index. Allows to perform invocations
     * on the returned objects that will be dissected into the single matrix row.
     * <p>
     * Row indexes are zero-based, like in Java arrays.
     *
     * @param rowNo row identifier
     * @return data row wrapper belonging to output of plug-in
     * @throws InvalidRowIndexException when index is negative or count of rows is less than (provided index + 1)
     */
    public RhinoMultiValue row(int rowNo) {
        // The upper bound is checked through size(), which the RhinoEmptyValue subclass overrides
        // to report zero.
        if (rowNo >= 0 && rowNo < size()) {
            // The same wrapper instance is returned on every call.
            return rows[rowNo];
        } else throw new InvalidRowIndexException(rowNo, rows);
    }

    /**
     * Equivalent of invoking {@code row(0)}.
     *
     * @return wrapper of first matrix row
     * @see #row(int)
     */
    public RhinoMultiValue row() {
        return row(0);
    }

    /**
     * Returns all data rows in a form of a list. Only read is
     * supported.
     *
     * @return list of all rows in matrix
     */
    public List<RhinoMultiValue> rows() {
        // The list is fixed-size and backed by the internal array, so set calls would replace rows
        // in this wrapper.
        return Arrays.asList(rows);
    }

    /**
     * Returns iterator over the rows of the output matrix.
     *
     * @return row iterator
     */
    public Iterator<RhinoMultiValue> iterator() {
        return rows().iterator();
    }

    /**
     * Returns value from column belonging to specified row.
     * If row is not existing exception is thrown.
     *
     * @param rowNo row number
     * @param colNo column number
     * @param <T>   type of parsed output
     * @return parsed value from single cell
     */
    public <T> T get(int rowNo, int colNo) {
        return row(rowNo).get(colNo);
    }

    /**
     * Returns value from a cell indicated by provided row number
     * and column number.
     * <p>
     * Method returns parsed value from {@link ValueHolder} object
     * stored in specified cell.
     *
     * @param rowNo row number
     * @param colNo column number
     * @param clazz class of expected object
     * @param <T>   type of parsed return value
     * @return value from specified cell
     */
    public <T> T get(int rowNo, int colNo, Class<T> clazz) {
        return row(rowNo).get(colNo, clazz);
    }

    /**
     * Returns value from a cell indicated by provided row number
     * and column name.
     * <p>
     * Method returns parsed value from {@link ValueHolder} object
     * stored in specified cell.
     *
     * @param rowNo row number
     * @param name  name of searched column
     * @param <T>   type of parsed return value
     * @return value from specified cell
     */
    public <T> T get(int rowNo, String name) {
        return row(rowNo).get(name);
    }

    public <T> T get(int rowNo, String name, Class<T> clazz) {
        return row(rowNo).get(name, clazz);
    }

    /**
     * Single-index getters address a column in row 0, not a row. On an empty matrix they throw
     * InvalidRowIndexException.
     */
    public <T> T get(int colNo) {
        return row().get(colNo);
    }

    public <T> T get(int colNo, Class<T> clazz) {
        return row().get(colNo, clazz);
    }

    public <T> T get(String name) {
        return row().get(name);
    }

    /**
     * Alias for {@code row(0).get(0)}.
     *
     * @param <T>  value type
     * @return parsed value from the first column
     */
    public <T> T get() {
        return row().get(0);
    }

    /**
     * Retrieves value of provided column code from first row
     * of the matrix.
     *
     * @param name column code
     * @param clazz value type
     * @param <T> expected value type
     * @return parsed value from specified column
     */
    public <T> T get(String name, Class<T> clazz) {
        return row().get(name, clazz);
    }

    public ValueHolder getHolder(String name) {
        return row().getHolder(name);
    }

    public ValueHolder getHolder(int colNo) {
        return row().getHolder(colNo);
    }

    public ValueHolder getHolder(int rowNo, String name) {
        return row(rowNo).getHolder(name);
    }

    public ValueHolder getHolder(int rowNo, int colNo) {
        return row(rowNo).getHolder(colNo);
    }

    public ValueHolder getHolder() {
        return row().getHolder(0);
    }

    public double getNumber(String name) {
        return row().getNumber(name);
    }

    public double getNumber(int position) {
        return row().getNumber(position);
    }

    public double getNumber() {
        return row().getNumber(0);
    }

    public BigDecimal getDecimal(String name) {
        return row().getDecimal(name);
    }

    public BigDecimal getDecimal(int position) {
        return row().getDecimal(position);
    }

    public BigDecimal getDecimal() {
        return getDecimal(0);
    }

    public BigDecimal getBigDecimal(String name) {
        return row().getBigDecimal(name);
    }

    public BigDecimal getBigDecimal(int position) {
        return row().getBigDecimal(position);
    }

    public BigDecimal getBigDecimal() {
        return getBigDecimal(0);
    }

    public Integer getInteger(String name) {
        return row().getInteger(name);
    }

    public Integer getInteger(int position) {
        return row().getInteger(position);
    }

    public Integer getInteger() {
        return getInteger(0);
    }

    public Long getLong(String name) {
        return row().getLong(name);
    }

    public Long getLong(int position) {
        return row().getLong(position);
    }

    public Long getLong() {
        return getLong(0);
    }

    public Date getDate(String name) {
        return row().getDate(name);
    }

    public Date getDate(int position) {
        return row().getDate(position);
    }

    public Date getDate() {
        return getDate(0);
    }

    public String getString(String name) {
        return row().getString(name);
    }

    public String getString(int position) {
        return row().getString(position);
    }

    public String getString() {
        return getString(0);
    }

    public boolean getBoolean(String name) {
        return row().getBoolean(name);
    }

    public boolean getBoolean(int position) {
        return row().getBoolean(position);
    }

    public boolean getBoolean() {
        return getBoolean(0);
    }

    /**
     * Calculate size of the matrix.
     *
     * @return matrix row count
     */
    public int size() {
        // The null branch cannot be reached here, because both constructors assign an array.
        return rows != null ? rows.length : 0;
    }

    /**
     * Converts the wrapper back to a plain {@link ParamValue} built from
     * the original data rows. Useful when the output matrix must be passed
     * to Java code outside of Rhino environment.
     * <p>
     * An empty matrix is converted to {@link EmptyParamValue}.
     *
     * @return plain ParamValue object
     */
    public ParamValue unwrap() {
        // For example, a zero-row value becomes EmptyParamValue, not an empty ParamValueImpl.
        if (size() == 0) return new EmptyParamValue();
        MultiValue[] matrix = new MultiValue[size()];
        // The original MultiValue objects are reused and not copied.
        for (int i = 0; i < matrix.length; i++) matrix[i] = row(i).raw();
        return new ParamValueImpl(matrix);
    }

    /**
     * Checks if output matrix has no rows. Matrix may have rows but
     * all of them could be blank. In such a case - this method
     * will return negative result and {@link #isBlank()} method
     * would be in positive state.
     *
     * @return true if output has no rows
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Checks if all rows of the output are blank.
     * <p>
     * Matrix may have rows but all of them could be blank.
     *
     * @return true if no row contains data
     */
    public boolean isBlank() {
        // An empty matrix counts as blank, because the loop never runs and the method returns
        // true.
        for (RhinoMultiValue row : rows) {
            if (!row.isBlank()) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return Printer.print(Arrays.asList(rows), "RParamValue", 0, new MultiValueInlineFormatter());
    }

    static final class MultiValueInlineFormatter implements Formatter {
        @Override
        public String format(Object obj) {
            // The cast holds because toString passes only rows of this wrapper.
            RhinoMultiValue mv = (RhinoMultiValue) obj;
            return mv.toStringInline();
        }
    }

    static final class InvalidRowIndexException extends TordeTraException {
        InvalidRowIndexException(int rowIndex, Object[] values) {
            // An empty matrix reports the available range as 0..-1.
            super("INVALID_ROW_INDEX", String.format(
                    "Trying to get non-existing row: %d. Available rows: %d..%d",
                    rowIndex, 0, values.length - 1
            ));
        }
    }
}
