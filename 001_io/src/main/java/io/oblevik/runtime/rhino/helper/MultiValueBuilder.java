package io.oblevik.runtime.rhino.helper;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.TypeConverter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builder of single output data row.
 *
 * @see MultiValue
 */
public class MultiValueBuilder {

    private static final TypeConverter type = TypeConverter.getInstance();

    /**
     * Codes of individual value columns.
     */
    private String[] codes;

    /**
     * Data types of individual value columns.
     */
    private String[] types;

    /**
     * Values of all value columns.
     */
    private Object[] values;

    /**
     * Creates new instance of builder.
     */
    public MultiValueBuilder() {
    }

    /**
     * Provides column codes for this data row.
     *
     * @param codes code names
     * @return this
     */
    public MultiValueBuilder withCodes(String... codes) {
        this.codes = codes;
        return this;
    }

    /**
     * Provides column data types for this data row.
     *
     * @param types data type names
     * @return this
     */
    public MultiValueBuilder withTypes(String... types) {
        this.types = types;
        return this;
    }

    /**
     * Defines column values in the data row.
     * <p>
     * Table column can be either a single {@link ValueHolder} or array of them.
     * Values that are not belonging to the above classes are treated as object
     * holders and data type must be declared in the metadata.
     *
     * @param columns values of columns
     * @return this
     */
    public MultiValueBuilder withValues(Object... columns) {
        // The values array is sized from the columns, not from the codes or types, so a row with
        // more cells than declared types fails here with an index error on types[i].
        values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object column = columns[i];
            // Holders and holder arrays are kept as given and never converted, so their declared
            // type, if any, is ignored.
            if (column instanceof ValueHolder || column instanceof ValueHolder[]) {
                values[i] = column;
            } else if (types != null && types[i] != null) {
                // A raw value is converted only when a type name exists for its position. A null
                // type entry makes the column unusable for raw input.
                values[i] = type.toHolder(column, types[i]);
            } else {
                // This is reached when a raw value has no type to convert it with, including the
                // case where withTypes was never called.
                throw new OblevikRuntimeException("Unable to create multivalue for column index: " + i);
            }
        }
        return this;
    }

    /**
     * Creates {@link MultiValue} object from previously set configuration.
     *
     * @return data row
     */
    public MultiValue build() {
        // Without codes the row can be read only by position, because no name lookup map is built.
        Map<String, Integer> indexMap = codes != null ? toIndexMap(codes) : null;
        return new MultiValue(values, indexMap);
    }

    /**
     * Creates index map for provided column codes.
     *
     * @param outCodes aliases for subsequent columns of output
     * @return available column aliases wrapped in a map
     */
    private Map<String, Integer> toIndexMap(String... outCodes) {
        // A duplicate code keeps the last index. For example, codes {"a","b","a"} map "a" to 2.
        Map<String, Integer> indexMap = new TreeMap<>();
        for (int i = 0; i < outCodes.length; i++) {
            indexMap.put(outCodes[i], i);
        }
        return indexMap;
    }
}
