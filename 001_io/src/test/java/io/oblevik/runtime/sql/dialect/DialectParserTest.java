/*
 * Checks that DialectParser derives a dialect code from a JDBC URL: an H2 URL stays h2 even with
 * MODE=PostgreSQL, and an SQL Server URL maps to mssql2012. It also covers three failures: a URL
 * without the jdbc: prefix, an unknown database, and a given dialect that disagrees with the URL.
 * Finally it checks how the registry sets a dialect from a URL and reports unknown names.
 */
package io.oblevik.runtime.sql.dialect;

import io.oblevik.runtime.exception.UnrecognizedDialectException;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.RuntimeDialect;
import io.oblevik.runtime.sql.dialect.exception.BadJdbcUrlStructureException;
import io.oblevik.runtime.sql.dialect.exception.NotEqualDialectsException;
import io.oblevik.runtime.sql.dialect.exception.NotRecognizedDialectException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DialectParserTest {

    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            "jdbc:h2:mem:test;MODE=PostgreSQL, h2",
            "jdbc:postgresql://db:5432/oblevik, postgresql",
            "jdbc:sqlserver://db:1433;databaseName=oblevik, mssql2012",
            "jdbc:oracle:thin:@db:1521:XE, oracle",
            "jdbc:mysql://db/oblevik, mysql"})
    void takesTheDialectFromTheJdbcUrl(String url, String dialect) {
        assertThat(DialectParser.getDatabaseDialect(url)).isEqualTo(dialect);
    }

    @Test
    void rejectsBadUrlsUnknownDialectsAndAPropertyThatDisagrees() {
        assertThatThrownBy(() -> DialectParser.getDatabaseDialect("h2:mem:test"))
                .isInstanceOf(BadJdbcUrlStructureException.class);
        assertThatThrownBy(() -> DialectParser.getDatabaseDialect("jdbc:db2://db/oblevik"))
                .isInstanceOf(NotRecognizedDialectException.class);
        assertThatThrownBy(() -> DialectParser.getDatabaseDialect("jdbc:h2:mem:test", "postgresql"))
                .isInstanceOf(NotEqualDialectsException.class);
    }

    @Test
    void registrySetsTheDialectOfTheUrlAndRejectsUnknownNames() {
        // The registry's dialect is global, so the test puts the previous one back in finally.
        RuntimeDialect before = DialectRegistry.getDialect();
        try {
            new DialectRegistry().setDialectByUrl("jdbc:postgresql://db:5432/oblevik");
            assertThat(DialectRegistry.getDialect()).isInstanceOf(PostgresqlRuntimeDialect.class);
        } finally {
            DialectRegistry.setup(before);
        }
        // An unknown code fails with the code in the message.
        assertThatThrownBy(() -> DialectRegistry.getDialectFor("db2"))
                .isInstanceOf(UnrecognizedDialectException.class)
                .hasMessageContaining("db2");
        // The dotted name is tried as a class, so the failure carries a ClassNotFoundException as
        // its cause.
        assertThatThrownBy(() -> DialectRegistry.set("no.such.Dialect"))
                .isInstanceOf(UnrecognizedDialectException.class)
                .hasCauseInstanceOf(ClassNotFoundException.class);
    }
}
