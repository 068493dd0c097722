/*
 * Rewrites SQL templates by replacing marked identifiers: '$name' goes through the dialect's
 * column mapping, '@name' through its table mapping with optional schema qualification, and
 * '#name' through its hint mapping. parse runs these as successive passes, each scanning the
 * previous pass's output, with one private Replacer per marker kind supplying the substitution.
 * The ResultSet getters read values using the mapped column names.
 */
package io.oblevik.runtime.sql;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class SqlProcessor {

    private final String schema;
    private final RuntimeDialect dialect;

    public SqlProcessor(RuntimeDialect dialect) {
        this(dialect, null);
    }

    public SqlProcessor(RuntimeDialect dialect, String schema) {
        this.schema = schema;
        this.dialect = dialect;
    }

    public int getInt(ResultSet rs, String column) throws SQLException {
        return rs.getInt(column(column));
    }

    public String getString(ResultSet rs, String column) throws SQLException {
        return rs.getString(column(column));
    }

    public boolean getBoolean(ResultSet rs, String column) throws SQLException {
        return rs.getBoolean(column(column));
    }

    public Date getDate(ResultSet rs, String column) throws SQLException {
        return rs.getDate(column(column));
    }


    public String table(String table) {
        return dialect.table(table);
    }

    public String column(String column) {
        return dialect.column(column);
    }


    public String parse(String sql) {
        String result = replaceTokens(sql, '$', new ColumnReplacer());
        result = replaceTokens(result, '@', new TableReplacer(schema));
        // The hint pass is skipped when no '#' remains, since it would only copy the string.
        if (isThereAnyHintForQuery(result)) {
            result = replaceTokens(result, '#', new HintReplacer());
        }
        return result;
    }

    private boolean isThereAnyHintForQuery(String result) {
        return result.indexOf('#') > -1;
    }

    public interface Replacer {
        String replace(String token);
    }

    private class ColumnReplacer implements Replacer {
        @Override
        public String replace(String token) {
            return column(token);
        }
    }

    private class TableReplacer implements Replacer {
        private String schema;

        TableReplacer(String schema) {
            this.schema = schema;
        }

        @Override
        public String replace(String token) {
            // A null or empty schema leaves the table unqualified; otherwise the schema is
            // prefixed with a dot.
            return StringUtils.isNotEmpty(schema) ? schema + "." + table(token) : table(token);
        }
    }

    private class HintReplacer implements Replacer {
        @Override
        public String replace(String token) {
            return dialect.hint(token);
        }
    }

    /**
     * The marker character is dropped and the identifier after it is replaced. A marker followed
     * directly by a non-identifier character, or at the end of the string, passes an empty token
     * to the replacer.
     */
    String replaceTokens(String str, char c, Replacer replacer) {
        StringBuilder sb = new StringBuilder(str.length() + 16);
        int last, begin, end;
        // The loop continues from the first character after the token, so replaced text is never
        // rescanned within the same pass.
        for (int i = 0; i < str.length(); i = end) {
            last = i;
            begin = str.indexOf(c, i);
            if (begin < 0) {
                sb.append(str.substring(last));
                break;
            } else {
                sb.append(str.substring(last, begin));
                end = findFirstNonIdentifier(str, begin + 1);
                String token = str.substring(begin + 1, end);
                sb.append(replacer.replace(token));
            }
        }
        return sb.toString();
    }

    private int findFirstNonIdentifier(String str, int ix) {
        for (int i = ix; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Identifiers are letters, digits and underscores, so in "$a.b" the token is "a" and
            // ".b" is copied unchanged.
            if (!Character.isLetterOrDigit(ch) && ch != '_') {
                return i;
            }
        }
        return str.length();
    }
}
