package io.oblevik.runtime.sql.dialect;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.sql.RuntimeDialect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Default dialect which contains default utility operations
 */
public abstract class DefaultDialect implements RuntimeDialect {
    private static final String EMPTY_STRING = "";
    /**
     * Keys are stored lowercased through normalizeIdentifier, so lookups ignore case but values
     * keep their case.
     */
    private final Map<String, String> columnAliases = map();
    /**
     * Protected so that the MSSQL and MySQL dialects can apply their own casing to alias values.
     */
    protected final Map<String, String> tableAliases = map();
    private final Map<String, String> hints = map();

    /**
     * Arguments come as key, value pairs; an odd count throws. Later calls overwrite earlier keys.
     */
    public DefaultDialect withColumnAliases(String... elements) {
        columnAliases.putAll(map(elements));
        return this;
    }

    public DefaultDialect withTableAliases(String... elements) {
        tableAliases.putAll(map(elements));
        return this;
    }

    public DefaultDialect withHint(String... elements) {
        hints.putAll(map(elements));
        return this;
    }

    @Override
    public String column(String column) {
        // An unknown column is returned exactly as given, with its original case.
        return columnAliases.getOrDefault(normalizeIdentifier(column), column);
    }

    @Override
    public String table(String table) {
        return tableAliases.getOrDefault(normalizeIdentifier(table), table);
    }

    @Override
    public String selectFromSequence(String sequence) {
        // A null schema makes concatenateSchema give the bare sequence name.
        return selectFromSequence(sequence, null);
    }

    @Override
    public String hint(String token) {
        // With no hint registered the result is an empty string, so callers can append it
        // unconditionally.
        return hints.getOrDefault(normalizeIdentifier(token), EMPTY_STRING);
    }

    /**
     * Set value to lower case
     *
     * @param identifier string identifier to change
     * @return changed identifier of string
     */
    protected String normalizeIdentifier(String identifier) {
        // Uses the default locale, unlike the Locale.ENGLISH lowercasing in the MSSQL and MySQL
        // table methods.
        return identifier.toLowerCase();
    }

    /**
     * Stores passed elements in map where first element is key and second is a value
     *
     * @param args String array where value at even index is key
     * @return map with string keys and string values
     */
    protected Map<String, String> map(String... args) {
        Map<String, String> map = new HashMap<>();
        // A null or odd-length array is rejected before any entry is stored, so the map is never
        // partly filled.
        if (args == null || args.length % 2 == 1) {
            throw new OblevikRuntimeException("Illegal number of elements passed to method");
        }
        for (int i = 0; i < args.length; i += 2) {
            // For a duplicate key, the last value wins.
            String key = normalizeIdentifier(args[i]);
            String value = args[i + 1];
            map.put(key, value);
        }
        return map;
    }

    /**
     * Gets column aliases
     *
     * @return column aliases
     */
    public Map<String, String> getColumnAliases() {
        // Read-only view over the live map, so later with* calls show through it.
        return Collections.unmodifiableMap(columnAliases);
    }

    /**
     * gets table aliases
     *
     * @return table aliases
     */
    public Map<String, String> getTableAliases() {
        return Collections.unmodifiableMap(tableAliases);
    }

    /**
     * Concatenate column and schema using "." as a delimiter between
     *
     * @param schema schema for column
     * @param column string representation of column without a schema
     * @return concatenated schema with column name
     */
    protected String concatenateSchema(String schema, String column) {
        // Both null and "" mean no schema; for example ("s", "seq") gives "s.seq".
        return StringUtils.isEmpty(schema) ? column : schema + "." + column;
    }
}
