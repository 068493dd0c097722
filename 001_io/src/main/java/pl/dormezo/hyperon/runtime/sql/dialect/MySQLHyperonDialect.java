/*
 * Adapts DefaultDialect to MySQL, fetching sequence values through a stored procedure and
 * resolving table names through the alias map.
 */
package pl.dormezo.hyperon.runtime.sql.dialect;

import com.sun.xml.ws.util.StringUtils;

import java.util.Locale;

public class MySQLHyperonDialect extends DefaultDialect {

    @Override
    public String selectFromSequence(String sequence, String schema) {
        // The schema argument is ignored; only the bare sequence name is passed as a quoted
        // literal to seq_next_id.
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
            // Same alias rule as the SQL Server dialect, but the first letter is lowered by the
            // StringUtils helper.
            return StringUtils.decapitalize(tableAliases.get(normalizedTable));
        }
        return table.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String hibernateDialect() {
        return "pl.dormezo.hyperon.common.sqldialect.MySqlDialect";
    }
}
