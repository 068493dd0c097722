/*
 * H2 query strings and class names; aliases, hints and schema joining come from DefaultDialect.
 */
package io.oblevik.runtime.sql.dialect;

/**
 * H2 runtime dialect
 */
public class H2RuntimeDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // Schema "app" and sequence "s" give "select next value for app.s from dual"; an empty or
        // null schema drops the prefix.
        return "select next value for " + concatenateSchema(schema, sequence) + " from dual";
    }

    @Override
    public String validationQuery() {
        return "select 1";
    }

    @Override
    public String jdbcDriverClassName() {
        return "org.h2.Driver";
    }

    @Override
    public String hibernateDialect() {
        return "io.oblevik.common.sqldialect.H2SQLDialect";
    }
}
