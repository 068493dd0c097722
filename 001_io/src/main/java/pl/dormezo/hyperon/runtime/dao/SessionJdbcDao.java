/*
 * Reports when the work session table was last changed, reading the newest lastupdate through the
 * shared DAO base with a default fetch size of 50.
 */
package pl.dormezo.hyperon.runtime.dao;

import java.util.Date;

import javax.sql.DataSource;

import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

public class SessionJdbcDao extends BaseDao {

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public SessionJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
        setDefaultFetchSize(50);
    }

    public Date getMaxLastUpdate() {
        // The max aggregate returns a single row, null when the table is empty.
        return jdbcTemplate(1).queryForObject(dialect.parse("select max(lastupdate) from @worksession"), Date.class);
    }
}
