/*
 * MySQL query strings and class names, with table lookup overridden to lowercase unaliased names
 * and uncapitalize aliases.
 */
package io.oblevik.runtime.sql.dialect;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * MySQL runtime dialect
 */
public class MySQLRuntimeDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // The schema argument is ignored; the sequence name is quoted as the argument to
        // seq_next_id, e.g. "call seq_next_id('s')".
        return "call seq_next_id('" + sequence + "')";
    }

    @Override
    public String validationQuery() {
        return "select 1 from dual";
    }

    @Override
    public String jdbcDriverClassName() {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    public String table(String table) {
        String normalizedTable = normalizeIdentifier(table);
        if (tableAliases.containsKey(normalizedTable)) {
            // StringUtils.uncapitalize lowers only the first character: alias "OrderItem" returns
            // "orderItem".
            return StringUtils.uncapitalize(tableAliases.get(normalizedTable));
        }
        return table.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String hibernateDialect() {
        return "io.oblevik.common.sqldialect.MySqlDialect";
    }
}
