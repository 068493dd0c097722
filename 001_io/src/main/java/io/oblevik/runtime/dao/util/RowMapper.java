/*
 * Callback that turns a ResultSet and its row number into one object of type T.
 */
package io.oblevik.runtime.dao.util;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface RowMapper<T> {
	T mapRow(ResultSet resultSet, int rowNum) throws SQLException;
}
