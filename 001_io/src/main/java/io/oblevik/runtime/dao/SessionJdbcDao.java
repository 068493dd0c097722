/*
 * Implements SessionDao's change check by reading the newest lastupdate across all work sessions.
 * The shared template's fetch size is set to 50, but the query runs on its own template with fetch
 * size 1.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.core.datasource.SessionDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.Date;

import javax.sql.DataSource;

public class SessionJdbcDao extends BaseDao implements SessionDao {

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public SessionJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
        setDefaultFetchSize(50);
    }

    @Override
    public Date getMaxLastUpdate() {
        // Returns null for an empty table, since max then yields a single null row.
        return jdbcTemplate(1).queryForObject(
                this.dialect.parse("select max(lastupdate) from @worksession"), Date.class);
    }
}
