/*
 * Wraps a DataSource so that every connection it hands out is a ConnectionProxy, which feeds
 * statement timings into the profiler. The remaining DataSource methods pass straight to the
 * delegate. Setting the delegate logs it and, for one pooled implementation recognised by its
 * class name, also logs that pool's JDBC URL and user through reflection, with no compile-time
 * dependency on that implementation.
 */
package io.oblevik.runtime.profiler.jdbc.proxy;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper class for a java.sql.DataSource that allows instrumentation.
 *
 */
@Slf4j
@NoArgsConstructor
@Getter
public class DataSourceProxy implements DataSource {

  /**
   * The delegate stays null after the no-argument constructor until setDataSource is called, and
   * every delegating method throws NullPointerException before then.
   */
  private DataSource dataSource;

  public DataSourceProxy(DataSource dataSource) {
    // Goes through the setter so the delegate is logged the same way on both construction paths.
    setDataSource(dataSource);
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
    log.debug("creating DataSourceProxy for: {}", dataSource);
    logProperties();
  }

  @Override
  public Connection getConnection() throws SQLException {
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
      _logProperties();
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      // Reflection failures are only logged, so a delegate that lacks the getters never stops the
      // proxy from being set up.
      log.info("cannot log datasource properties: {}", e.getMessage());
      log.trace("cause", e);
    }
  }

  // try to log known datasource properties without depending on impl class
  private void _logProperties() throws
          NoSuchMethodException, InvocationTargetException, IllegalAccessException {

    String datasourceClassName = dataSource.getClass().getName();

    // Matches the exact class name only, so subclasses and other pools log nothing beyond the
    // debug line.
    if (datasourceClassName.equals("com.mchange.v2.c3p0.ComboPooledDataSource")) {
      log.info("datasource jdbc url: {}", getCleanJdbcUrl());
      log.info("datasource username: {}", useGetter(dataSource, "getUser"));
    }
  }

  private String getCleanJdbcUrl() throws
          NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    Object getJdbcUrl = useGetter(dataSource, "getJdbcUrl");
    // remove arguments
    return StringUtils.substringBefore((String)getJdbcUrl, "?");
  }

  private Object useGetter(Object obj, String getterName) throws
          NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // getMethod finds only public methods that take no arguments, inherited ones included, and the
    // result is returned without conversion.
    return obj.getClass().getMethod(getterName).invoke(obj);
  }

  @Override
  public String toString() {
    return "DataSourceProxy[ " + dataSource + " ]";
  }
}
