package io.oblevik.runtime.sql;

import io.oblevik.runtime.exception.OblevikMappingException;
import io.oblevik.runtime.exception.UnrecognizedDialectException;
import io.oblevik.runtime.sql.dialect.DialectParser;
import io.oblevik.runtime.sql.dialect.H2RuntimeDialect;
import io.oblevik.runtime.sql.dialect.MsSQLRuntimeDialect;
import io.oblevik.runtime.sql.dialect.exception.BadJdbcUrlStructureException;
import io.oblevik.runtime.sql.dialect.exception.NotEqualDialectsException;
import io.oblevik.runtime.sql.dialect.exception.NotRecognizedDialectException;
import io.oblevik.runtime.validation.TableNameValidator;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SqlHelpersTest {

    private final RuntimeDialect before = DialectRegistry.getDialect();
    private final String schemaBefore = DialectRegistry.getDialectTemplate().getSchema();

    @AfterEach
    void restoreTheGlobalDialect() {
        DialectRegistry.setup(before);
        DialectRegistry.setSchema(schemaBefore);
    }

    @Test
    void aJdbcUrlSetsTheDialectThatRewritesSql() {
        DialectRegistry registry = new DialectRegistry();
        registry.setDialectByUrl("jdbc:sqlserver://db:1433;databaseName=x");
        DialectRegistry.setSchema("S");
        DialectTemplate template = registry.create();

        assertThat(template.getDialect()).isInstanceOf(MsSQLRuntimeDialect.class);
        assertThat(template.parse("select $ID, p.$code from @PARAM p #ix_pe_pid where x = '$' and #none"))
                .isEqualTo("select ID, p.code from S.param p with(index=ix_pe_pid) where x = '' and ");
        assertThat(template.selectFromSequence("seq")).isEqualTo("SELECT NEXT VALUE FOR S.seq");
        assertThat(DialectPrinter.print(template.getDialect()))
                .contains("dialect class name               : " + MsSQLRuntimeDialect.class.getName())
                .contains("jdbc driver class                : com.microsoft.sqlserver.jdbc.SQLServerDriver")
                .contains("select from sequence query       : SELECT NEXT VALUE FOR [seq]");
        assertThatCode(() -> TableNameValidator.validateTableName("PARAM_1")).doesNotThrowAnyException();
    }

    @ParameterizedTest
    @CsvSource(value = {"jdbc:h2:mem:x, NULL, h2", "jdbc:postgresql://h/db, postgresql, postgresql",
            "jdbc:sqlserver://h, mssql2012, mssql2012", "jdbc:h2:mem:x, oracle, NotEqualDialectsException",
            "jdbc:db2://h, NULL, NotRecognizedDialectException", "h2:mem:x, NULL, BadJdbcUrlStructureException",
            "jdbc, NULL, BadJdbcUrlStructureException"}, nullValues = "NULL")
    void theDialectComesFromTheUrlAndMustMatchTheProperty(String url, String property, String expected) {
        if (expected.endsWith("Exception")) {
            assertThatThrownBy(() -> DialectParser.getDatabaseDialect(Arrays.asList(url, property)))
                    .isInstanceOfAny(NotEqualDialectsException.class, NotRecognizedDialectException.class, BadJdbcUrlStructureException.class)
                    .satisfies(e -> assertThat(e.getClass().getSimpleName()).isEqualTo(expected));
        } else {
            assertThat(DialectParser.getDatabaseDialect(Arrays.asList(url, property))).isEqualTo(expected);
        }
    }

    @Test
    void theRegistryTakesACodeAClassNameOrAnInstance() {
        DialectRegistry.set("h2");
        assertThat(DialectRegistry.getDialect()).isInstanceOf(H2RuntimeDialect.class);
        DialectRegistry.set(MsSQLRuntimeDialect.class.getName());
        assertThat(DialectRegistry.getDialect()).isInstanceOf(MsSQLRuntimeDialect.class);
        RuntimeDialect mine = new H2RuntimeDialect().withColumnAliases("ID", "PID").withTableAliases("param", "params");
        new DialectRegistry().setDialect(mine);
        assertThat(DialectRegistry.getDialectTemplate().parse("select $id from @Param")).isEqualTo("select PID from params");

        assertThatThrownBy(() -> DialectRegistry.set("no.such.Dialect")).isInstanceOf(UnrecognizedDialectException.class);
        assertThatThrownBy(() -> DialectRegistry.set(42)).isInstanceOf(UnrecognizedDialectException.class);
        assertThatThrownBy(() -> new DialectRegistry().setDialectName("db2")).hasMessageContaining("Dialect unsupported");
    }

    @ParameterizedTest
    @ValueSource(strings = {" ", "Select", "t23456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789", "order by", "my-table", "tab\u00e9"})
    void aBlankReservedOrIllFormedTableNameIsRejected(String table) {
        assertThatThrownBy(() -> TableNameValidator.validateTableName(table)).isInstanceOf(OblevikMappingException.class);
    }
}
