/*
 * HSQLDB query strings and class names, with aliasing and hints inherited from DefaultDialect.
 */
package io.oblevik.runtime.sql.dialect;

/**
 * HSQLDB runtime dialect
 */
public class HsqlRuntimeDialect extends DefaultDialect {
    @Override
    public String selectFromSequence(String sequence, String schema) {
        // Uses a call statement rather than a select: schema "app" and sequence "s" give "call
        // next value for app.s".
        return "call next value for " + concatenateSchema(schema, sequence);
    }

    @Override
    public String validationQuery() {
        return "select 1 from information_schema.system_users";
    }

    @Override
    public String jdbcDriverClassName() {
        return "org.hsqldb.jdbcDriver";
    }

    @Override
    public String hibernateDialect() {
        return "io.oblevik.core.sqldialect.MppHsqlDialect";
    }
}
