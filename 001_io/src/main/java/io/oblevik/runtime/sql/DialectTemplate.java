/*
 * Facade over the current RuntimeDialect and schema, translating logical table and column names
 * into dialect-specific SQL and reading ResultSet values by mapped column names. Changing either
 * the dialect or the schema rebuilds the SqlProcessor that parse uses, so parse always reflects
 * both current values regardless of which one is set first. Every delegating method requires a
 * dialect to have been set.
 */
package io.oblevik.runtime.sql;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.sql.dialect.OracleRuntimeDialect;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DialectTemplate {

    private String schema;
    private RuntimeDialect dialect;
    private SqlProcessor processor;

    DialectTemplate() {
    }

    DialectTemplate(RuntimeDialect dialect) {
        setDialect(dialect);
    }

    /**
     * Rebuilding the processor here keeps parse in step with the new dialect while keeping the
     * existing schema.
     */
    final void setDialect(RuntimeDialect dialect) {
        this.dialect = dialect;
        this.processor = new SqlProcessor(dialect, schema);
    }

    /**
     * If called before any dialect is set, the processor briefly holds a null dialect until
     * setDialect rebuilds it.
     */
    final void setSchema(String schema) {
        this.schema = schema;
        this.processor = new SqlProcessor(dialect, schema);
    }

    public RuntimeDialect getDialect() {
        return dialect;
    }

    public String getSchema() {
        return schema;
    }

    public String table(String table) {
        return dialect.table(table);
    }

    public String column(String column) {
        return dialect.column(column);
    }

    public String selectFromSequence(String sequence) {
        // The schema stored on this template is passed through, so sequence queries are qualified
        // the same way as parsed tables.
        return dialect.selectFromSequence(sequence, schema);
    }

    public String getValidationQuery() {
        return dialect.validationQuery();
    }

    public String getJdbcDriverClassName() {
        return dialect.jdbcDriverClassName();
    }

    public String getHibernateDialect() {
        return dialect.hibernateDialect();
    }

    public String parse(String sql) {
        return processor.parse(sql);
    }

    public int getInt(ResultSet rs, String column) throws SQLException {
        return rs.getInt(column(column));
    }

    public String getString(ResultSet rs, String column) throws SQLException {
        return rs.getString(column(column));
    }

    /**
     * Interning makes repeated values share one String instance; SQL NULL stays null.
     */
    public String getStringIntern(ResultSet rs, String column) throws SQLException {
        String s = getString(rs, column);
        return s != null ? s.intern() : null;
    }

    public boolean getBoolean(ResultSet rs, String column) throws SQLException {
        return rs.getBoolean(column(column));
    }

    public Date getDate(ResultSet rs, String column) throws SQLException {
        return rs.getDate(column(column));
    }

    public Date getTimestamp(ResultSet rs, String column) throws SQLException {
        // The name is handed to the ResultSet as given, without the column mapping; the
        // millisecond value is carried over into a java.sql.Date.
        Timestamp t = rs.getTimestamp(column);
        return t != null ? new Date(t.getTime()) : null;
    }

    public Integer getInteger(ResultSet rs, String columnName) throws SQLException {
        int value = getInt(rs, columnName);
        // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 from a missing value.
        return rs.wasNull() ? null : value;
    }

    public <T extends Enum<T>> T getEnum(ResultSet rs, String column, Class<T> enumClass) throws SQLException {
        String code = getString(rs, column);
        // The stored code must match an enum constant name exactly, case included.
        return code != null ? codeToEnum(code, enumClass) : null;
    }

    public String getOracleHint(String content) {
        // The instanceof check also matches subclasses of OracleRuntimeDialect; every other
        // dialect gets an empty string so callers can concatenate unconditionally.
        if (dialect instanceof OracleRuntimeDialect) {
            return "/*+ " + content + " */";
        }
        return "";
    }

    private <T extends Enum<T>> T codeToEnum(String code, Class<T> enumClass) {
        try {
            return Enum.valueOf(enumClass, code);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException from valueOf is kept as the cause.
            throw new OblevikRuntimeException("Enum " + " " + enumClass + " does not support value: " + code, e);
        }
    }
}
