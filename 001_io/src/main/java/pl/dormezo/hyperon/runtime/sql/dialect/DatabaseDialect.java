/*
 * Maps each supported database to the lowercase identifier found in JDBC URLs and checks
 * identifiers against that set.
 */
package pl.dormezo.hyperon.runtime.sql.dialect;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum DatabaseDialect {
    H2("h2"),
    ORACLE("oracle"),
    HSQLAB("hsqldb"),
    MSSQL2012("mssql2012"),
    POSTGRESQL("postgresql"),
    MYSQL("mysql");

    private String dialect;

    DatabaseDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getDialect() {
        return dialect;
    }

    public static Set<String> getDialects() {
        return Stream.of(DatabaseDialect.values())
                .map(DatabaseDialect::getDialect)
                .collect(Collectors.toSet());
    }

    /**
     * Case-sensitive exact match, rebuilding the set on each call; a null argument throws, since
     * dialect::equals is bound to it.
     */
    public static boolean supports(String dialect) {
        return getDialects()
                .stream()
                .anyMatch(dialect::equals);
    }
}
