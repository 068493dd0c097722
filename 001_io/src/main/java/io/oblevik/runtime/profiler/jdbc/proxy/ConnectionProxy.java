package io.oblevik.runtime.profiler.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * dynamic proxy for java.sql.Connection used to instrument Jdbc invocations with profiling.
 *
 */
public class ConnectionProxy implements InvocationHandler {

  /**
   * Only Connection is exposed, so callers cannot cast the proxy back to the driver's own
   * connection class.
   */
  private static final Class<?>[] INTERFACES = {Connection.class};
  private final Connection conn;

  public ConnectionProxy(Connection conn) {
    this.conn = conn;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      // if it's a SQL method
      if ("prepareStatement".equals(method.getName())) {
        // wrap prepared statement in a proxy
        String sql = (String)args[0];
        // The real statement is created first so the driver sees the original arguments; the SQL
        // text from args[0] is kept for timing and error logs.
        PreparedStatement ps = (PreparedStatement)method.invoke(conn, args);
        return PreparedStatementProxy.newInstance(sql, ps);
      } else if ("createStatement".equals(method.getName())) {
        // wrap statement in a proxy
        Statement stmt = (Statement)method.invoke(conn, args);
        return StatementProxy.newInstance(stmt);
      } else {
        // this is some other method (like close())
        return method.invoke(conn, args);
      }
    } catch (InvocationTargetException e) {
      // Rethrows the driver's own exception instead of the reflective wrapper, so callers see the
      // SQLException as declared.
      throw ProxyExceptionHandler.handleException(e);
    }
  }

  /**
   * The proxy uses the connection's class loader, so it can see the Connection interface that this
   * driver was built against.
   */
  public static Connection newInstance(Connection conn) {
    return (Connection)Proxy.newProxyInstance(
        conn.getClass().getClassLoader(),
        INTERFACES,
        new ConnectionProxy(conn));
  }
}
