/*
 * Callback that receives a ResultSet for processing; it returns nothing and may throw
 * SQLException.
 */
package io.oblevik.runtime.dao.util;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface RowCallbackHandler {
	void processRow(ResultSet resultSet) throws SQLException;
}
