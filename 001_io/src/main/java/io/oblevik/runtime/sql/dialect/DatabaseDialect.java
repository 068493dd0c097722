package io.oblevik.runtime.sql.dialect;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * List of available database dialect, which are supported by oblevik
 */
@AllArgsConstructor
@Getter
public enum DatabaseDialect {
    H2("h2"),
    ORACLE("oracle"),
    /**
     * The enum constant is spelled HSQLAB, while its dialect string is "hsqldb"; matching goes by
     * the string.
     */
    HSQLAB("hsqldb"),
    MSSQL2012("mssql2012"),
    POSTGRESQL("postgresql"),
    MYSQL("mysql");

    /**
     * Lowercase token compared against what DialectParser takes from the second ":"-separated part
     * of a JDBC url.
     */
    private String dialect;

    /**
     * Gets all supported dialects
     *
     * @return set of supported dialects
     */
    public static Set<String> getDialects() {
        return Stream.of(DatabaseDialect.values())
                .map(DatabaseDialect::getDialect)
                .collect(Collectors.toSet());
    }

    /**
     * Checks if supports given dialect
     *
     * @param dialect string value of dialect to check
     * @return if dialect is supported
     */
    public static boolean supports(String dialect) {
        // Exact, case-sensitive match, so "H2" is not supported while "h2" is; a null argument
        // throws here.
        return getDialects().stream().anyMatch(dialect::equals);

    }
}
