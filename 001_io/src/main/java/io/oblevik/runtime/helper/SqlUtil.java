/*
 * Builds short, lower-case, single-line forms of SQL text for log output.
 */
package io.oblevik.runtime.helper;

/**
 * SqlUtility methods
 */
public class SqlUtil
{

    private SqlUtil()
    {
        throw new UnsupportedOperationException("util class");
    }

    public static String getPart(String sql, int maxlen)
    {
        sql = StrUtil.compactSpaces(sql);
        sql = sql.replace('\n', ' ').replace('\t', ' ');
        sql = sql.toLowerCase();

        // Floors maxlen at 10 so that maxlen - 3 in the " from" branch stays positive.
        maxlen = Math.max(maxlen, 10);

        if (sql.contains(".nextval"))
        {
            return trunc(sql, maxlen);
        }

        if (sql.startsWith("delete"))
        {
            return trunc(sql, maxlen);
        }

        // Keeps the text from the last " from" onward behind "...". Example: "select a, b from t
        // where x" gives "...from t where x", requested at maxlen - 3 to leave room for the dots.
        if (sql.contains(" from"))
        {
            return "..." + trunc(sql.substring(sql.lastIndexOf(" from") + 1), maxlen - 3);
        }

        return trunc(sql, maxlen);
    }

    public static String trunc(final String s, final int maxlen)
    {
        return StrUtil.trunc(s, maxlen);
    }

    /**
     * Unlike getPart, this accepts null, also flattens carriage returns, and never truncates.
     */
    public static String printInline(final String sql)
    {
        if (sql == null)
        {
            return null;
        }
        // @formatter:off
        return StrUtil.compactSpaces(
            sql
                .replace('\n',  ' ')
                .replace('\r',  ' ')
                .replace('\t',  ' ')
                .toLowerCase());
        // @formatter:on
    }

}
