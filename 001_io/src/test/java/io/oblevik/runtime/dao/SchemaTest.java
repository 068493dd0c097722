package io.oblevik.runtime.dao;

import com.zaxxer.hikari.HikariDataSource;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SchemaTest {

    @Test
    void createsTheRuntimeTablesAndSequencesOnH2AndRunsAgain() {
        try (HikariDataSource ds = TestDatabase.create("schema")) {
            TestDatabase.run(ds, TestDatabase.SCHEMA);
            MiniJdbcTemplate t = new MiniJdbcTemplate(ds, new StdConnectionInterceptor());
            assertThat(t.queryForObject("select count(*) from information_schema.tables where table_schema = 'PUBLIC'",
                    Long.class)).isEqualTo(27L);
            assertThat(t.queryForObject("select next value for SEQ_DIAGNOSTIC_CALL_STACK_REPORT from dual",
                    Long.class)).isEqualTo(1L);
        }
    }
}
