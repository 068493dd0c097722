/*
 * Oracle query strings and class names, with alias, hint and schema handling inherited from
 * DefaultDialect.
 */
package io.oblevik.runtime.sql.dialect;

/**
 * Oracle runtime dialect
 */
public class OracleRuntimeDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // Schema "app" and sequence "s" give "select app.s.nextval from dual"; an empty schema
        // yields "select s.nextval from dual".
        return "select " + concatenateSchema(schema, sequence) + ".nextval from dual";
    }

    @Override
    public String validationQuery() {
        return "select 1 from dual";
    }

    @Override
    public String jdbcDriverClassName() {
        return "oracle.jdbc.OracleDriver";
    }

    @Override
    public String hibernateDialect() {
        return "org.hibernate.community.dialect.OracleLegacyDialect";
    }
}
