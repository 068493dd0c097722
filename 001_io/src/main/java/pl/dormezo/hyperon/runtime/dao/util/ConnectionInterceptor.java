/*
 * Contract for obtaining a JDBC connection from a DataSource and handing it back once the caller
 * has finished with it.
 */
package pl.dormezo.hyperon.runtime.dao.util;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface ConnectionInterceptor {

	Connection getConnection(@NotNull DataSource dataSource) throws SQLException;

	void releaseConnection(Connection connection);
}
