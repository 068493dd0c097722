/*
 * Extracts the database dialect from a JDBC URL, taking the second colon-separated segment and
 * mapping the SQL Server name to the mssql2012 identifier. It optionally checks the result against
 * a separately configured dialect and rejects anything DatabaseDialect does not list. Each failure
 * raises a distinct exception type: bad URL structure, mismatched dialects or an unsupported
 * database.
 */
package pl.dormezo.hyperon.runtime.sql.dialect;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import pl.dormezo.hyperon.runtime.sql.dialect.exception.BadJdbcUrlStructureException;
import pl.dormezo.hyperon.runtime.sql.dialect.exception.NotEqualDialectsException;
import pl.dormezo.hyperon.runtime.sql.dialect.exception.NotProvidedStringValueException;
import pl.dormezo.hyperon.runtime.sql.dialect.exception.NotRecognizedDialectException;

public final class DialectParser {

    private static final int JDBC_URL_INDEX = 0;
    private static final int DIALECT_URL_INDEX = 1;
    private static final String REGEX_COMMA = ":";

    private static final String SQL_SERVER_DIALECT = "sqlserver";

    /**
     * Throwing here blocks instantiation even through reflection; every entry point is static.
     */
    private DialectParser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Expects at least two elements: the URL at index 0, which must be a String, and an optional
     * dialect at index 1, which is ignored unless it is a String.
     */
    public static String getDatabaseDialect(@NotNull List<Object> objectList) {
        Object jdbcUrlProperty = objectList.get(JDBC_URL_INDEX);
        Object databaseDialectProperty = objectList.get(DIALECT_URL_INDEX);

        if (jdbcUrlProperty instanceof String) {
            String propertiesDialect = null;

            if (databaseDialectProperty instanceof String) {
                propertiesDialect = (String) databaseDialectProperty;
            }

            return getDatabaseDialect((String) jdbcUrlProperty, propertiesDialect);
        }

        throw new NotProvidedStringValueException("JDBC Url is not a String object");
    }

    public static String getDatabaseDialect(@NotNull String jdbcUrl) {
        return getDatabaseDialect(jdbcUrl, null);
    }

    public static String getDatabaseDialect(@NotNull String jdbcUrl, String dialect) {
        String parsedDialect = getDialectFromJdbcUrl(jdbcUrl);

        // The check compares against the mapped value, so for a sqlserver URL the given dialect
        // must be mssql2012, not sqlserver.
        if (dialect != null && !parsedDialect.equals(dialect)) {
            throw new NotEqualDialectsException(
                    String.format(
                            "JDBC url dialect: %s is not equal with given properties database dialect: %s",
                            parsedDialect, dialect));
        }

        return getDialectIfSupportedByHyperon(parsedDialect);
    }

    private static String getDialectIfSupportedByHyperon(String parsedDialect) {
        if (DatabaseDialect.supports(parsedDialect)) {
            return parsedDialect;
        }

        throw new NotRecognizedDialectException(
                String.format(
                        "JDBC Url contains database dialect which is not recognized or not supported. Supported dialects: %s",
                        DatabaseDialect.getDialects()));
    }

    private static String getDialectFromJdbcUrl(String jdbcUrl) {
        final String[] jdbcUrlProperties = jdbcUrl.split(REGEX_COMMA);

        if ("jdbc".equals(jdbcUrlProperties[0])
                && jdbcUrlProperties.length > DIALECT_URL_INDEX) {
            return getDialect(jdbcUrlProperties[DIALECT_URL_INDEX]);
        }

        throw new BadJdbcUrlStructureException("JDBC Url does not contain proper structure");
    }

    private static String getDialect(String parsedDialect) {
        if (SQL_SERVER_DIALECT.equals(parsedDialect)) {
            return DatabaseDialect.MSSQL2012.getDialect();
        }

        return parsedDialect;
    }
}
