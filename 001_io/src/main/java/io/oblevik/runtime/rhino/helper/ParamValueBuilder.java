package io.oblevik.runtime.rhino.helper;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Mutable builder used to create {@link ParamValue} instances.
 *
 * @see ParamValue
 */
public class ParamValueBuilder {

    /**
     * List of column codes in consecutive order of occurrence in output
     * rows.
     */
    private String[] codes;

    /**
     * List of column types in consecutive order of occurrence in output rows.
     * Used to wrap raw cell values into value holders.
     */
    private String[] types;

    /**
     * Data rows of matrix containing all output values.
     */
    private final List<MultiValue> rows = new ArrayList<>(2);

    /**
     * Creates new instance of parameter value builder.
     */
    public ParamValueBuilder() {
    }

    /**
     * Provides columns codes of output values.
     * Can be either inline array or array defined previously in the context.
     *
     * @param codes list of column codes
     * @return this
     */
    public ParamValueBuilder withCodes(String... codes) {
        this.codes = codes;
        return this;
    }

    /**
     * Accepts column codes of output values in a form of array, list or a single
     * text.
     *
     * @param obj codes of matrix columns
     * @return this
     */
    public ParamValueBuilder withCodes(Object obj) {
        // A single string becomes a one-column array, and other arrays or iterables are converted
        // element by element.
        return withCodes(toArray(obj));
    }

    /**
     * Provides data types of output values in a positional order.
     * Types must be provided for all columns before values are added.
     * <p>
     * No validation of data type names is performed at this
     * moment.
     *
     * @param types list of data type names
     * @return this
     */
    public ParamValueBuilder withTypes(String... types) {
        this.types = types;
        return this;
    }

    /**
     * Accepts column data types of output values in a form of array, list or a single
     * text.
     * <p>
     * It accepts exactly the same format as {@link #withCodes(Object)}.
     *
     * @param obj types of matrix columns
     * @return this
     */
    public ParamValueBuilder withTypes(Object obj) {
        return withTypes(toArray(obj));
    }

    /**
     * Sets output matrix based on two-dimensional object array.
     * Clears internal matrix before reset.
     * <p>
     * Both column codes and types must be previously configured,
     * with the same number of entries.
     *
     * @param matrix array of all matrix values
     * @return this
     */
    public ParamValueBuilder withMatrix(Object[][] matrix) {
        // The rows are cleared before validation, so a call that fails the check still leaves the
        // builder with an empty matrix.
        rows.clear();
        assertDataProvided();
        // Each inner array is passed as a whole row with no length check against the codes. A
        // shorter row yields a shorter MultiValue, and a longer row fails in MultiValueBuilder.
        for (Object[] row : matrix) {
            rows.add(toMultiValue(row));
        }
        return this;
    }

    /**
     * Adds data rows to output matrix from provided consecutive
     * list of cell values.
     * <p>
     * Both column codes and column types MUST be specified previously
     * in order to correctly group values into rows.
     *
     * @param values array of consecutive values (for rows addition)
     * @return this
     */
    public ParamValueBuilder addValues(Object... values) {
        assertDataProvided();
        // The code count sets the row width. assertDataProvided guarantees it equals the type
        // count, but it may be zero.
        int colCnt = codes.length;
        // If there are zero columns this modulo throws ArithmeticException. Otherwise, for
        // example, 7 cells over 3 columns is rejected because 7 % 3 = 1.
        if (values.length % colCnt != 0) {
            String msg = "Provided incomplete matrix - number of cells: %d, number of columns: %d";
            throw new OblevikRuntimeException(String.format(msg, values.length, colCnt));
        }
        // Cells are grouped row by row. For example, 6 cells over 3 columns give rows [0..2] and
        // [3..5].
        for (int i = 0; i < values.length; i += colCnt) {
            Object[] row = Arrays.copyOfRange(values, i, i + colCnt);
            rows.add(toMultiValue(row));
        }
        return this;
    }

    /**
     * Adds values from provided collection to internal matrix.
     *
     * @param coll a group of cells
     * @return this
     */
    @SuppressWarnings("unchecked")
    public ParamValueBuilder addValues(Collection coll) {
        return addValues(coll.toArray());
    }

    /**
     * Clears previous matrix rows and adds new ones based on provided value array.
     *
     * @param values consecutive values of single matrix rows
     * @return this
     */
    public ParamValueBuilder withValues(Object... values) {
        rows.clear();
        // addValues still checks codes and types, so a failed check leaves the matrix cleared.
        return addValues(values);
    }

    /**
     * Clears previous matrix rows and adds new ones based on provided value collection.
     *
     * @param coll consecutive values of single matrix rows
     * @return this
     */
    @SuppressWarnings("unchecked")
    public ParamValueBuilder withValues(Collection coll) {
        return withValues(coll.toArray());
    }

    /**
     * Converts raw cell values to single row.
     *
     * @param row single data row
     * @return data row wrapper
     */
    private MultiValue toMultiValue(Object[] row) {
        // Every row shares the same codes and types arrays, so changing those arrays later affects
        // rows that are already built.
        return new MultiValueBuilder()
                .withCodes(codes)
                .withTypes(types)
                .withValues(row)
                .build();
    }

    /**
     * Ensures that builder is set to produce valid matrix.
     * To do it, both codes and types must be provided for the same number of columns.
     */
    private void assertDataProvided() {
        // The lengths of codes and types must match. This check cannot enforce the row length
        // itself, because rows are sized by their values.
        boolean sizeOk = types != null && codes != null && types.length == codes.length;
        if (!sizeOk) throw new OblevikRuntimeException("Illegal usage of ParamValueBuilder - you have to provide codes and types for all columns");
    }

    /**
     * Produces {@link ParamValue} instance from previously configured builder state.
     *
     * @return prepared output object
     */
    public ParamValue build() {
        // An empty builder produces a ParamValueImpl with zero rows, not an EmptyParamValue.
        MultiValue[] array = rows.toArray(new MultiValue[rows.size()]);
        return new ParamValueImpl(array);
    }

    /**
     * Creates ParamValue plugin for JavaScript.
     *
     * @return new wrapper object
     */
    public RhinoParamValue create() {
        return new RhinoParamValue(build());
    }

    /**
     * Elements are converted with String.valueOf, so null elements become the text "null" and are
     * not rejected.
     */
    private String[] toArray(Object obj) {
        if (obj instanceof String[]) {
            return (String[]) obj;
        } else if (obj instanceof String) {
            return new String[]{obj.toString()};
        } else {
            List<String> result = new ArrayList<>(2);
            if (obj instanceof Object[]) {
                for (Object e : (Object[]) obj) {
                    result.add(String.valueOf(e));
                }
            } else if (obj instanceof Iterable) {
                for (Object e : (Iterable) obj) {
                    result.add(String.valueOf(e));
                }
            } else {
                // Null input reaches this branch because instanceof is false for null.
                String msg = obj != null ? obj.getClass().getName() : "[null]";
                throw new OblevikRuntimeException("Expected string array/collection but found: " + msg);
            }
            return result.toArray(new String[result.size()]);
        }
    }
}
