/*
 * Supplies the HSQLDB-specific sequence call, validation query, driver class and Hibernate dialect
 * name on top of DefaultDialect.
 */
package pl.dormezo.hyperon.runtime.sql.dialect;

public class HsqlHyperonDialect extends DefaultDialect {
    @Override
    public String selectFromSequence(String sequence, String schema) {
        // Uses a call statement, not a select, to fetch the next value of the sequence named by
        // concatenateSchema.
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
        return "pl.dormezo.hyperon.sqldialect.MppHsqlDialect";
    }
}
