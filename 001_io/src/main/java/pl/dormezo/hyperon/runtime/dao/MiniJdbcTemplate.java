/*
 * A small JDBC helper that runs one prepared query per call. Each call takes a connection from the
 * ConnectionInterceptor and binds parameters, recursing into nested arrays. It then feeds rows to
 * a handler or mapper, or reads one scalar value. In the finally block it closes the statement and
 * result set and hands the connection back to the interceptor. SQLExceptions are wrapped in
 * HyperonRuntimeException, and the fetch size set on the instance applies to every later statement
 * it prepares.
 */
package pl.dormezo.hyperon.runtime.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.dao.exception.EmptyResultDaoException;
import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.dao.util.RowCallbackHandler;
import pl.dormezo.hyperon.runtime.dao.util.RowMapper;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class MiniJdbcTemplate {

    private static final Logger log = LoggerFactory.getLogger(MiniJdbcTemplate.class);

    private final DataSource dataSource;
    private final ConnectionInterceptor connectionInterceptor;

    /**
     * A value of 0 or less leaves the driver's default fetch size; the field is shared by all
     * later calls on this instance.
     */
    private int fetchSize = 0;

    public MiniJdbcTemplate(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        this.dataSource = dataSource;
        this.connectionInterceptor = connectionInterceptor;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void query(String sql, RowCallbackHandler handler) {
        // The cast passes a null array rather than an empty varargs call, and prepareStatement
        // then binds nothing.
        query(sql, handler, (Object[]) null);
    }

    public void query(String sql, Object[] params, RowCallbackHandler handler) {
        query(sql, handler, params);
    }

    public void query(String sql, RowCallbackHandler handler, Object... params) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            ps = prepareStatement(conn, sql, params);
            rs = ps.executeQuery();

            // The handler consumes rows itself; this method collects nothing.
            while (rs.next()) {
                handler.processRow(rs);
            }
        } catch (SQLException e) {
            throw new HyperonRuntimeException("failed to execute query", e);
        } finally {
            // The connection is passed as null here so it is not closed directly;
            // releaseConnection decides what happens to it, and gets null if getConnection failed.
            DbUtils.closeQuietly(null, ps, rs);
            connectionInterceptor.releaseConnection(conn);
        }
    }

    private PreparedStatement prepareStatement(Connection conn, String sql, Object... params) throws SQLException {
        boolean trace = log.isTraceEnabled();
        if (trace) {
            log.trace("SQL={}", sql);
        }

        PreparedStatement ps = conn.prepareStatement(sql);
        if (fetchSize > 0) {
            ps.setFetchSize(fetchSize);
        }

        if (params != null) {
            // One counter is shared across the recursion, so placeholders stay numbered
            // consecutively through nested arrays.
            MutableInt idx = new MutableInt(1);
            bindParam(idx, ps, params, trace);
        }

        return ps;
    }

    private void bindParam(MutableInt idx, PreparedStatement ps, Object[] params, boolean trace) throws SQLException {
        for (Object param : params) {
            if (param == null) {
                // Nulls are bound through setNull with the type code shown, and are not traced.
                ps.setNull(idx.getAndIncrement(), Types.NULL);
            } else {
                if (trace) {
                    log.trace("binding param: {}/{}", param.getClass(), param);
                }
                if (param instanceof String) {
                    ps.setString(idx.getAndIncrement(), (String) param);
                } else if (param instanceof Integer) {
                    ps.setInt(idx.getAndIncrement(), (Integer) param);
                } else if (param instanceof Long) {
                    ps.setLong(idx.getAndIncrement(), (Long) param);
                } else if (param instanceof Date) {
                    ps.setDate(idx.getAndIncrement(), (Date) param);
                } else if (param instanceof Object[]) {
                    // Example: params (5, ["a","b"]) bind 5 at index 1, "a" at 2 and "b" at 3.
                    bindParam(idx, ps, (Object[]) param, trace);
                } else {
                    ps.setObject(idx.getAndIncrement(), param);
                }
            }
        }
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        return query(sql, rowMapper, (Object[]) null);
    }

    public <T> List<T> query(String sql, Object[] params, RowMapper<T> rowMapper) {
        return query(sql, rowMapper, params);
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... params) {
        List<T> result = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            ps = prepareStatement(conn, sql, params);
            rs = ps.executeQuery();
            int idx = 0;
            while (rs.next()) {
                // Row indexes passed to the mapper start at 0.
                result.add(rowMapper.mapRow(rs, idx++)); //NOSONAR
            }
            return result;
        } catch (SQLException e) {
            // The failing SQL text is included in the message; the query(handler) variant omits
            // it.
            throw new HyperonRuntimeException("failed to execute query: \n" + sql, e);
        } finally {
            DbUtils.closeQuietly(null, ps, rs);
            connectionInterceptor.releaseConnection(conn);
        }
    }

    public <T> T queryForObject(String sql, Class<T> requiredType) {
        return queryForObject(sql, requiredType, (Object[]) null);
    }

    public <T> T queryForObject(String sql, Class<T> requiredType, Object... params) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            ps = prepareStatement(conn, sql, params);
            rs = ps.executeQuery();

            if (!rs.next()) {
                // A query returning no row at all fails here; an aggregate over no rows still
                // returns one row holding NULL, which yields null below.
                throw new EmptyResultDaoException();
            }

            Object result;
            // The Timestamp is turned into a plain java.util.Date carrying its millisecond value.
            if (requiredType == java.util.Date.class) {
                Timestamp t = rs.getTimestamp(1); //NOSONAR
                result = t != null ? new java.util.Date(t.getTime()) : null;
            } else if (requiredType == Integer.class) {
                result = rs.getInt(1); //NOSONAR
                // getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 apart from
                // NULL.
                if (rs.wasNull()) {
                    result = null;
                }
            } else {
                // Only Date and Integer are supported, and the check happens after the first row
                // has been fetched.
                throw new HyperonRuntimeException("unsupported fieldType: " + requiredType.getName());
            }

            // A second row is an error rather than being ignored.
            if (rs.next()) {
                throw new HyperonRuntimeException("Expected one result, found more");
            } else {
                @SuppressWarnings("unchecked") T t = (T) result;
                return t;
            }
        } catch (SQLException e) {
            throw new HyperonRuntimeException("failed to execute query: \n" + sql, e);
        } finally {
            DbUtils.closeQuietly(null, ps, rs);
            connectionInterceptor.releaseConnection(conn);
        }
    }
}
