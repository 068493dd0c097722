/*
 * Gives DAO subclasses a shared JDBC setup. The data source and connection interceptor passed in
 * at construction feed a default MiniJdbcTemplate, which subclasses may retune or replace.
 * Subclasses can also build fresh per-call templates with their own fetch size. getOne turns a
 * list query into a zero-or-one lookup.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.RowMapper;

import java.util.List;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.Setter;

public class BaseDao {

    protected static final int DEFAULT_FETCH_SIZE = 100;

    @Getter
    protected final DataSource dataSource;
    protected final ConnectionInterceptor connectionInterceptor;

    @Setter
    protected MiniJdbcTemplate defaultJdbcTemplate;

    protected BaseDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        this.dataSource = dataSource;
        this.connectionInterceptor = connectionInterceptor;
        this.defaultJdbcTemplate = new MiniJdbcTemplate(this.dataSource, this.connectionInterceptor);
    }

    protected void setDefaultFetchSize(int defaultFetchSize) {
        defaultJdbcTemplate.setFetchSize(defaultFetchSize);
    }

    protected MiniJdbcTemplate jdbcTemplate() {
        return defaultJdbcTemplate;
    }

    /**
     * Builds a new template on every call, so the fetch size set here never changes the shared
     * default template.
     */
    protected MiniJdbcTemplate jdbcTemplate(int fetchSize) {
        MiniJdbcTemplate jdbcTemplate = new MiniJdbcTemplate(dataSource, connectionInterceptor);
        jdbcTemplate.setFetchSize(fetchSize);
        return jdbcTemplate;
    }

    /**
     * Returns null for no rows and the row itself for one row. Two or more rows throw; for
     * example, three rows give "expected one and received: 3".
     */
    protected <T> T getOne(MiniJdbcTemplate jdbcTemplate, String sql, RowMapper<T> mapper, Object... args) {
        List<T> list;
        if (args == null) {
            list = jdbcTemplate.query(sql, mapper);
        } else {
            list = jdbcTemplate.query(sql, mapper, args);
        }
        if (list.size() == 1) {
            return list.get(0);
        } else if(list.isEmpty()) {
            return null;
        } else {
            throw new RuntimeException("expected one and received: " + list.size());
        }
    }
}
