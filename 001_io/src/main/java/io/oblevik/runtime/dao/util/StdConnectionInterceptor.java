/*
 * Default interceptor that asks the DataSource for a new connection and, on release, closes it
 * through DbUtils.closeQuietly, which swallows any SQLException thrown while closing.
 */
package io.oblevik.runtime.dao.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;

public class StdConnectionInterceptor implements ConnectionInterceptor {
	public StdConnectionInterceptor() {
	}

	public Connection getConnection(DataSource dataSource) throws SQLException {
		return dataSource.getConnection();
	}

	public void releaseConnection(Connection connection) {
		DbUtils.closeQuietly(connection);
	}
}
