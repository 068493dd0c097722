/*
 * Row callback for the externalstorage query: each row's id selects the buffered ResolveRequest,
 * which receives that row's value. Equality and hash code follow the wrapped buffer map.
 */
package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.dao.util.RowCallbackHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ExternalValueSetter implements RowCallbackHandler {

    private final Map<Integer, ResolveRequest> buffer;

    /**
     * Keeps the caller's map itself, so requests resolve in place.
     */
    ExternalValueSetter(Map<Integer, ResolveRequest> buffer) {
        this.buffer = buffer;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        int id = rs.getInt("id");
        String value = rs.getString("value");

        buffer.get(id).setResolvedValue(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExternalValueSetter && buffer.equals(((ExternalValueSetter) o).buffer);
    }

    @Override
    public int hashCode() {
        return buffer.hashCode();
    }

}
