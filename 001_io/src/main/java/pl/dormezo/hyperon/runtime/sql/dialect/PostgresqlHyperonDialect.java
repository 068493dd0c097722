/*
 * Supplies PostgreSQL sequence, validation, driver and Hibernate dialect strings on top of
 * DefaultDialect.
 */
package pl.dormezo.hyperon.runtime.sql.dialect;

public class PostgresqlHyperonDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // nextval takes the sequence name as a string literal, so the name from concatenateSchema
        // is wrapped in single quotes.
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
        return "pl.dormezo.hyperon.common.sqldialect.PostgreSQLDialect";
    }
}
