/*
 * Supplies the H2-specific sequence query, validation query, driver class and Hibernate dialect
 * name on top of DefaultDialect.
 */
package pl.dormezo.hyperon.runtime.sql.dialect;

public class H2HyperonDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // Uses H2's next value for syntax on the name from concatenateSchema, selected from dual.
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
        return "pl.dormezo.hyperon.common.sqldialect.H2SQLDialect";
    }
}
