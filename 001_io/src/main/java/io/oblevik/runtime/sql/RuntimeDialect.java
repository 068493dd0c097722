/*
 * Per-database naming and settings; DialectTemplate and SqlProcessor route table, column, sequence
 * and hint text through an implementation.
 */
package io.oblevik.runtime.sql;

public interface RuntimeDialect {

    String table(String table);

    String column(String column);


    String selectFromSequence(String sequence);

    String selectFromSequence(String sequence, String schema);

    String validationQuery();


    String jdbcDriverClassName();

    String hibernateDialect();


    /**
     * SqlProcessor passes it the identifier that follows each '#' marker.
     */
    String hint(String hint);
}
