/*
 * Runs SQL against a data source, taking a connection from the interceptor on each call and
 * handing it back in a finally block. Statements and result sets are closed there too. Queries
 * stream rows to a callback, collect them through a row mapper, or read one scalar; updates and
 * batches return the driver's counts. Parameters are bound by their runtime type, and nested
 * arrays are flattened into consecutive placeholders. Every SQLException is rethrown wrapped in
 * OblevikRuntimeException.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.dao.exception.EmptyResultDaoException;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.RowCallbackHandler;
import io.oblevik.runtime.dao.util.RowMapper;
import io.oblevik.runtime.exception.OblevikRuntimeException;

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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.mutable.MutableInt;

@Slf4j
public class MiniJdbcTemplate {

    private final DataSource dataSource;
    private final ConnectionInterceptor connectionInterceptor;
    /**
     * 0 leaves the driver's default in place; only positive values are applied to statements.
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
        query(sql, handler, (Object[]) null);
    }

    /**
     * Overloads that take params before the callback forward to the varargs form. A null array
     * binds no parameters.
     */
    public void query(String sql, Object[] params, RowCallbackHandler handler) {
        query(sql, handler, params);
    }

    public void query(String sql, final RowCallbackHandler handler, Object... params) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            preparedStatement = prepareStatement(conn, sql, params);
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                handler.processRow(rs);
            }
        } catch (SQLException e) {
            throw new OblevikRuntimeException("failed to execute query", e);
        } finally {
            // Only the statement and result set go to DbUtils; the connection goes back through
            // the interceptor on the next line.
            DbUtils.closeQuietly(null, preparedStatement, rs);
            connectionInterceptor.releaseConnection(conn);
        }
    }

    /**
     * If setting the fetch size or binding fails, the statement is closed before the exception is
     * rethrown, because the caller's finally never receives it.
     */
    private PreparedStatement prepareStatement(Connection conn, String sql, Object... params) throws SQLException {
        boolean trace = log.isTraceEnabled();
        if(trace) {
            log.trace("SQL={}", sql);
        }
        PreparedStatement preparedStatement = conn.prepareStatement(sql);
        try {
            if (fetchSize > 0) {
                preparedStatement.setFetchSize(fetchSize);
            }

            if (params != null) {
                // One counter is shared across recursive bindParam calls, so nested arrays keep
                // the numbering going. For example, params (5, ["a","b"]) bind placeholders 1, 2
                // and 3.
                MutableInt idx = new MutableInt(1);
                bindParam(idx, preparedStatement, params, trace);
            }
        } catch (SQLException | RuntimeException e) {
            DbUtils.closeQuietly(preparedStatement);
            throw e;
        }

        return preparedStatement;
    }

    private void bindParam(MutableInt idx, PreparedStatement preparedStatement,
                           Object[] params, boolean trace) throws SQLException {
        for (Object param : params) {
            if (param == null) {
                // A null value is bound as an untyped Types.NULL, which PostgreSQL accepts as well as H2.
                preparedStatement.setNull(idx.getAndIncrement(), Types.NULL);
                continue;
            }
            if(trace) {
                log.trace("binding param: {}/{}", param.getClass(), param);
            }
            // Only java.sql.Date goes to setDate; a java.util.Date or a Timestamp falls through to
            // setObject.
            if (param instanceof String) {
                preparedStatement.setString(idx.getAndIncrement(), (String) param);
            } else if (param instanceof Integer) {
                preparedStatement.setInt(idx.getAndIncrement(), (Integer) param);
            } else if (param instanceof Long) {
                preparedStatement.setLong(idx.getAndIncrement(), (Long) param);
            } else if (param instanceof Date) {
                preparedStatement.setDate(idx.getAndIncrement(), (Date) param);
            } else if (param instanceof Object[]) {
                // nested arrays are bound to consecutive placeholders
                bindParam(idx, preparedStatement, (Object[])param, trace);
            } else {
                preparedStatement.setObject(idx.getAndIncrement(), param);
            }
        }
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        return query(sql, rowMapper, (Object[]) null);
    }

    public <T> List<T> query(String sql, Object[] params, RowMapper<T> rowMapper) {
        return query(sql, rowMapper, params);
    }

    /**
     * The row number passed to the mapper counts from 0.
     */
    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... params) {
        List<T> result = new ArrayList<>();
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            preparedStatement = prepareStatement(conn, sql, params);
            rs = preparedStatement.executeQuery();
            int idx = 0;
            while (rs.next()) {
                result.add(rowMapper.mapRow(rs, idx++));
            }
            return result;
        } catch (SQLException e) {
            throw new OblevikRuntimeException("failed to execute query: \n" + sql, e);
        } finally {
            DbUtils.closeQuietly(null, preparedStatement, rs);
            connectionInterceptor.releaseConnection(conn);
        }
    }

    public int executeUpdate(String sql, Object... params) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            preparedStatement = prepareStatement(conn, sql, params);
            return preparedStatement.executeUpdate();
        } catch (SQLException e) {
            throw new OblevikRuntimeException("failed to execute update: \n" + sql, e);
        } finally {
            DbUtils.closeQuietly(null, preparedStatement, null);
            connectionInterceptor.releaseConnection(conn);
        }
    }

    /**
     * A null or empty batch returns an empty array without touching the database. The statement is
     * prepared directly rather than through prepareStatement, so no fetch size is set and the SQL
     * is logged once. Each row restarts placeholder numbering at 1 on the same statement.
     */
    public int[] executeBatch(String sql, List<Object[]> batchParams) {
        if(batchParams == null || batchParams.isEmpty()) {
            return new int[0];
        }

        Connection conn = null;
        PreparedStatement preparedStatement = null;

        try {
            conn = connectionInterceptor.getConnection(dataSource);
            if(log.isTraceEnabled()) {
                log.trace("SQL (batch, {} rows)={}", batchParams.size(), sql);
            }
            preparedStatement = conn.prepareStatement(sql);
            boolean trace = log.isTraceEnabled();
            for(Object[] params : batchParams) {
                MutableInt idx = new MutableInt(1);
                bindParam(idx, preparedStatement, params, trace);
                preparedStatement.addBatch();
            }
            return preparedStatement.executeBatch();
        } catch (SQLException e) {
            throw new OblevikRuntimeException("failed to execute batch: \n" + sql, e);
        } finally {
            DbUtils.closeQuietly(null, preparedStatement, null);
            connectionInterceptor.releaseConnection(conn);
        }
    }

    public <T> T queryForObject(String sql, Class<T> requiredType) {
        return queryForObject(sql, requiredType, (Object[]) null);
    }

    /**
     * Exactly one row is required: no rows throw EmptyResultDaoException, and a second row throws
     * as well. Only java.util.Date, Integer and Long are supported, and SQL NULL becomes null
     * rather than 0 through the null checks.
     */
    @SuppressWarnings("unchecked")
    public <T> T queryForObject(String sql, Class<T> requiredType, Object... params) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            conn = connectionInterceptor.getConnection(dataSource);
            preparedStatement = prepareStatement(conn, sql, params);
            rs = preparedStatement.executeQuery();
            if (!rs.next()) {
                throw new EmptyResultDaoException();
            }
            Object result;
            // The Timestamp is converted to a plain java.util.Date through getTime, which keeps
            // millisecond precision only.
            if (requiredType == java.util.Date.class) {
                final Timestamp t = rs.getTimestamp(1);
                result = t != null ? new java.util.Date(t.getTime()) : null;
            } else if (requiredType == Integer.class) {
                result = rs.getInt(1);
                if (rs.wasNull()) {
                    result = null;
                }
            } else if (requiredType == Long.class) {
                result = rs.getLong(1);
                if (rs.wasNull()) {
                    result = null;
                }
            } else {
                // This exception is not an SQLException, so it escapes unwrapped, but the finally
                // block still closes the resources.
                throw new OblevikRuntimeException("unsupported fieldType: " + requiredType.getName());
            }
            if (rs.next()) {
                throw new OblevikRuntimeException("Expected one result, found more");
            }
            return (T) result;
        } catch (SQLException e) {
            throw new OblevikRuntimeException("failed to execute query: \n" + sql, e);
        } finally {
            DbUtils.closeQuietly(null, preparedStatement, rs);
            connectionInterceptor.releaseConnection(conn);
        }
    }
}
