/*
 * Renders a runtime dialect's settings as an aligned text block. print first collects values that
 * every dialect provides. For DefaultDialect instances it then adds the column and table alias
 * maps, and every entry passes through line.
 */
package io.oblevik.runtime.sql;

import io.oblevik.runtime.sql.dialect.DefaultDialect;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class DialectPrinter {
    private DialectPrinter() {
        throw new UnsupportedOperationException("util class");
    }

    public static String print(RuntimeDialect dialect) {
        StringBuilder sb = new StringBuilder();
        line(sb, "dialect class name", dialect.getClass().getName());
        line(sb, "jdbc driver class", dialect.jdbcDriverClassName());
        line(sb, "hibernate dialect", dialect.hibernateDialect());
        // "[seq]" is only a sample sequence name, so that the output shows the form of the
        // generated query.
        line(sb, "select from sequence query", dialect.selectFromSequence("[seq]"));
        line(sb, "validation query", dialect.validationQuery());

        if (dialect instanceof DefaultDialect dd) {
            printNameMapping(sb, "column name replacements", dd.getColumnAliases());
            printNameMapping(sb, "table  name replacements", dd.getTableAliases());
        }

        return sb.toString();
    }

    private static void line(StringBuilder sb, String key, String value) {
        // Each entry starts with a newline, so the result also begins with one. Keys shorter than
        // 32 characters are padded with spaces so that the values line up.
        sb.append("\n ").append(StringUtils.rightPad(key, 32)).append(" : ").append(value);
    }

    private static void printNameMapping(StringBuilder sb, String title, Map<String, String> map) {
        // An empty map adds no line at all.
        if (!map.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                buf.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("  ");
            }
            line(sb, title, buf.toString());
        }
    }

}
