/*
 * Rewrites SQL templates by replacing marked identifiers with names the dialect chooses. A "$name"
 * becomes dialect.column(name), an "@name" becomes the dialect's table name prefixed by the schema
 * when one is set, and a "#name" becomes dialect.hint(name). parse runs these three passes in that
 * order. Each pass calls replaceTokens, which copies the text between markers and swaps each
 * marker together with the identifier after it. The ResultSet getters read columns under names
 * mapped by the same dialect.
 */
package pl.dormezo.hyperon.runtime.sql;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class SqlProcessor {

    private final String schema;
    private final HyperonDialect dialect;

    public SqlProcessor(HyperonDialect dialect) {
        // Without a schema, table tokens receive no prefix.
        this(dialect, null);
    }

    public SqlProcessor(HyperonDialect dialect, String schema) {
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
        // Each pass works on the previous pass's output, so an '@' or '#' produced by column
        // mapping would be rewritten by the later passes.
        String result = this.replaceTokens(sql, '$', new ColumnReplacer());
        result = this.replaceTokens(result, '@', new TableReplacer(schema));
        // The hint pass is skipped when no '#' remains, which spares a copy that would equal its
        // input.
        if(isThereAnyHintForQuery(result)){
            result = this.replaceTokens(result, '#', new HintReplacer());
        }
        return result;
    }

    private boolean isThereAnyHintForQuery(String result) {
        return  result.indexOf('#') > -1;
    }

    /**
     * For "select $id from x" with '$', "select " is copied, end stops at the space after "id",
     * "id" is replaced, and the loop resumes at that space; with no further '$' the rest is
     * appended. A marker followed by a non-identifier character, or at the very end, passes an
     * empty token to the replacer.
     */
    String replaceTokens(String str, char c, Replacer replacer) {
        StringBuilder sb = new StringBuilder(str.length() + 16);

        int last;
        int end;

        for (int i = 0; i < str.length(); i = end) {
            last = i;
            int begin = str.indexOf(c, i);
            if (begin < 0) {
                sb.append(str.substring(last));
                break;
            } else {
                sb.append(str.substring(last, begin));
                // end is always past begin, so every iteration advances and the loop terminates.
                end = this.findFirstNonIdentifier(str, begin + 1);
                String token = str.substring(begin + 1, end);
                sb.append(replacer.replace(token));
            }
        }

        return sb.toString();
    }

    public interface Replacer {

        String replace(String token);
    }

    private class ColumnReplacer implements Replacer {

        private ColumnReplacer() {
        }

        public String replace(String token) {
            return column(token);
        }
    }

    private class TableReplacer implements Replacer {

        private String schema;

        private TableReplacer(String schema) {
            this.schema = schema;
        }

        public String replace(String token) {
            // With schema "app" and token "t" this gives "app." plus table("t"); a null or empty
            // schema gives table("t") alone.
            return StringUtils.isNotEmpty(this.schema) ? this.schema + "." + table(token) : table(token);
        }
    }

    /**
     * Identifier characters are Unicode letters, digits and underscore, so a dot ends the token
     * and "$a.b" replaces only "a"; returns the string length when the identifier runs to the end.
     */
    private int findFirstNonIdentifier(String str, int i) {
        for (int j = i; j < str.length(); j += 1) {
            char ch = str.charAt(j);
            if (!(Character.isLetterOrDigit(ch) || ch == '_')) {
                return j;
            }
        }
        return str.length();
    }

    private class HintReplacer implements Replacer {

        public HintReplacer() {
        }

        public String replace(String token) {
            return dialect.hint(token);
        }
    }
}
