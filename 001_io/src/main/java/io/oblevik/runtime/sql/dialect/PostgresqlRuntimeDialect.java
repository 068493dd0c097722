/*
 * PostgreSQL query strings and class names on top of DefaultDialect's alias and hint lookup.
 */
package io.oblevik.runtime.sql.dialect;

public class PostgresqlRuntimeDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // The qualified name is passed as a string literal: schema "app" and sequence "s" give
        // "select nextval('app.s')".
        return "select nextval('" + concatenateSchema(schema, sequence) + "')";
    }

    @Override
    public String validationQuery() {
        return "select 1 ";
    }

    @Override
    public String jdbcDriverClassName() {
        return "org.postgresql.Driver";
    }

    @Override
    public String hibernateDialect() {
        return "io.oblevik.common.sqldialect.PostgreSQLDialect";
    }
}
