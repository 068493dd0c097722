package io.oblevik.runtime.sql.dialect;

import io.oblevik.runtime.sql.dialect.exception.BadJdbcUrlStructureException;
import io.oblevik.runtime.sql.dialect.exception.NotEqualDialectsException;
import io.oblevik.runtime.sql.dialect.exception.NotProvidedStringValueException;
import io.oblevik.runtime.sql.dialect.exception.NotRecognizedDialectException;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * Database dialect parser
 */
public final class DialectParser {
    private static final int JDBC_URL_INDEX = 0;
    private static final int DIALECT_URL_INDEX = 1;
    /**
     * "jdbc:h2:mem:x" splits into ["jdbc", "h2", "mem", "x"].
     */
    private static final String URL_PART_SEPARATOR = ":";
    private static final String SQL_SERVER_DIALECT = "sqlserver";

    private DialectParser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Attempts to parse database dialect from jdbc url and database dialect properties
     *
     * @param objectList list of parameters with jdbc url on first index and database dialect property on second index in list
     * @return parsed database dialect
     */
    public static String getDatabaseDialect(@NotNull List<Object> objectList) {
        // The list needs at least two elements, or get throws IndexOutOfBoundsException.
        Object jdbcUrlProperty = objectList.get(JDBC_URL_INDEX);
        Object databaseDialectProperty = objectList.get(DIALECT_URL_INDEX);

        if (jdbcUrlProperty instanceof String) {
            String propertiesDialect = null;
            // A dialect property that is not a String is treated as absent, not as an error.
            if (databaseDialectProperty instanceof String) {
                propertiesDialect = (String) databaseDialectProperty;
            }

            return getDatabaseDialect((String) jdbcUrlProperty, propertiesDialect);
        } else {
            throw new NotProvidedStringValueException("JDBC Url is not a String object");
        }
    }

    /**
     * Attempts to parse database dialect from jdbc url
     *
     * @param jdbcUrl jdbc url to parse
     * @return parsed database dialect
     */
    public static String getDatabaseDialect(@NotNull String jdbcUrl) {
        return getDatabaseDialect(jdbcUrl, null);
    }

    /**
     * Parses database dialect from jdbc url and validated any given otherDialect from properties
     *
     * @param jdbcUrl      jdbc url to parse dialect
     * @param otherDialect other dialect from properties file used in database configuration
     * @return validate database dialect
     */
    public static String getDatabaseDialect(@NotNull String jdbcUrl, String otherDialect) {
        String parsedDialect = getDialectFromJdbcUrl(jdbcUrl);
        // The property is compared with the dialect after "sqlserver" is mapped to "mssql2012", so
        // it must be written "mssql2012".
        if (otherDialect != null && !parsedDialect.equals(otherDialect)) {
            throw new NotEqualDialectsException(String.format("JDBC url dialect: %s is not equal with given " +
                    "properties database dialect: %s", parsedDialect, otherDialect));
        }

        // The match check runs first, so a mismatch is reported even when the dialect is
        // unsupported.
        return getDialectIfSupportedByOblevik(parsedDialect);
    }

    private static String getDialectIfSupportedByOblevik(String parsedDialect) {
        if (DatabaseDialect.supports(parsedDialect)) {
            return parsedDialect;
        }
        throw new NotRecognizedDialectException(
                String.format("JDBC Url contains database dialect which is not recognized or not supported. " +
                        "Supported dialects: %s", DatabaseDialect.getDialects()));
    }

    private static String getDialectFromJdbcUrl(String jdbcUrl) {
        String[] jdbcUrlProperties = jdbcUrl.split(URL_PART_SEPARATOR);
        // The prefix check is case-sensitive; "JDBC:h2" is rejected. The length check stops a bare
        // "jdbc" from reaching index 1.
        if ("jdbc".equals(jdbcUrlProperties[0]) && jdbcUrlProperties.length > DIALECT_URL_INDEX) {
            return getDialect(jdbcUrlProperties[DIALECT_URL_INDEX]);
        } else {
            throw new BadJdbcUrlStructureException("JDBC Url does not contain proper structure");
        }
    }

    private static String getDialect(String parsedDialect) {
        // SQL Server urls use "sqlserver", which maps to the single MSSQL dialect name.
        if (SQL_SERVER_DIALECT.equals(parsedDialect)) {
            return DatabaseDialect.MSSQL2012.getDialect();
        }

        return parsedDialect;
    }
}
