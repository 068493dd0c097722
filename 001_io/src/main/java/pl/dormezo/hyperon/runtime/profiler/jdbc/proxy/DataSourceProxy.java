/*
 * Wraps a DataSource so each connection it returns is passed through ConnectionProxy.newInstance,
 * while every other DataSource call except getParentLogger goes to the wrapped instance. Setting
 * the data source logs it and, when its class is the c3p0 ComboPooledDataSource, reads its JDBC
 * URL without the query string and its user through reflection and logs both. Reflection errors
 * are caught and logged, so setting the data source does not fail because of them. The no-argument
 * constructor leaves the data source null until setDataSource is called.
 */
package pl.dormezo.hyperon.runtime.profiler.jdbc.proxy;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
public class DataSourceProxy implements DataSource {

    private static final Logger log = LoggerFactory.getLogger(DataSourceProxy.class);


    @Getter
    private DataSource dataSource;

    public DataSourceProxy(DataSource dataSource) {
        setDataSource(dataSource);
    }


    /**
     * Runs the logging on every call, so replacing the data source logs the new one again.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        log.debug("creating DataSourceProxy for: {}", dataSource);
        logProperties();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The connection comes from the wrapped data source first; a SQLException it throws passes
        // through without a proxy being made.
        return ConnectionProxy.newInstance(dataSource.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return ConnectionProxy.newInstance(dataSource.getConnection(username, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return dataSource.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return dataSource.unwrap(iface);
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        return null;
    }

    private void logProperties() {
        try {
            // Only the three reflection exceptions are caught here; anything else thrown while
            // logging still reaches the caller of setDataSource.
            _logProperties();
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.info("cannot log datasource properties: {}", e.getMessage());
            log.trace("cause", e);
        }
    }

    private void _logProperties() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        var datasourceClassName = this.dataSource.getClass().getName();
        // The class name must match exactly, so subclasses and other pools get only the debug
        // line.
        if (datasourceClassName.equals("com.mchange.v2.c3p0.ComboPooledDataSource")) {
            log.info("datasource jdbc url: {}", getCleanJdbcUrl());
            log.info("datasource username: {}", useGetter(dataSource, "getUser"));
        }
    }

    private String getCleanJdbcUrl() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        var getJdbcUrl = useGetter(dataSource, "getJdbcUrl");
        return StringUtils.substringBefore((String) getJdbcUrl, "?");
    }

    private Object useGetter(Object obj, String getterName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Finds a public no-argument method by name on the runtime class and calls it; a missing
        // method raises NoSuchMethodException, and an exception thrown inside the getter arrives
        // wrapped in InvocationTargetException.
        return obj.getClass().getMethod(getterName).invoke(obj);
    }

    @Override
    public String toString() {
        return "DataSourceProxy[ " + dataSource + " ]";
    }
}
