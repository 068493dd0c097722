/*
 * Defines a pluggable pair of hooks: one obtains a JDBC connection from a DataSource and the other
 * releases that connection afterwards.
 */
package io.oblevik.runtime.dao.util;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface ConnectionInterceptor {
	Connection getConnection(@NotNull DataSource dataSource) throws SQLException;

	void releaseConnection(Connection connection);
}
