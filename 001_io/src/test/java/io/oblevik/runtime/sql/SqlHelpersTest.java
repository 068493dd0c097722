/*
 * DialectRegistry keeps a dialect and a schema globally, so each test instance records both when
 * it is created and the AfterEach step puts them back; this keeps tests that change them from
 * leaking into others. The tests choose a dialect from a JDBC URL, by code, by class name and by
 * instance, and check how the resulting template rewrites SQL.
 */
package io.oblevik.runtime.sql;

import io.oblevik.runtime.exception.UnrecognizedDialectException;
import io.oblevik.runtime.sql.dialect.H2RuntimeDialect;
import io.oblevik.runtime.sql.dialect.MsSQLRuntimeDialect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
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
        // $ID and p.$code lose the dollar sign, and @PARAM becomes the table name in lower case
        // under schema S. #ix_pe_pid becomes an SQL Server index hint, and #none is dropped,
        // leaving its trailing space; the ? placeholder is untouched.
        assertThat(template.parse("select $ID, p.$code from @PARAM p #ix_pe_pid where x = ? #none"))
                .isEqualTo("select ID, p.code from S.param p with(index=ix_pe_pid) where x = ? ");
        assertThat(template.selectFromSequence("seq")).isEqualTo("SELECT NEXT VALUE FOR S.seq");
        assertThat(DialectPrinter.print(template.getDialect()))
                .contains("dialect class name               : " + MsSQLRuntimeDialect.class.getName())
                .contains("jdbc driver class                : com.microsoft.sqlserver.jdbc.SQLServerDriver")
                .contains("select from sequence query       : SELECT NEXT VALUE FOR [seq]");
    }

    @Test
    void theRegistryTakesACodeAClassNameOrAnInstance() {
        DialectRegistry.set("h2");
        assertThat(DialectRegistry.getDialect()).isInstanceOf(H2RuntimeDialect.class);
        DialectRegistry.set(MsSQLRuntimeDialect.class.getName());
        assertThat(DialectRegistry.getDialect()).isInstanceOf(MsSQLRuntimeDialect.class);
        RuntimeDialect mine = new H2RuntimeDialect().withColumnAliases("ID", "PID").withTableAliases("param", "params");
        new DialectRegistry().setDialect(mine);
        // The aliases apply even though $id and @Param differ in case from ID and param.
        assertThat(DialectRegistry.getDialectTemplate().parse("select $id from @Param")).isEqualTo("select PID from params");

        // An Integer is neither a code, a class name nor a dialect.
        assertThatThrownBy(() -> DialectRegistry.set(42)).isInstanceOf(UnrecognizedDialectException.class);
        assertThatThrownBy(() -> new DialectRegistry().setDialectName("db2")).hasMessageContaining("Dialect unsupported");
    }
}
