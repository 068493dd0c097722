/*
 * Wraps a Statement so that calls whose method name starts with "execute" are timed and reported
 * to the JdbcProfiler singleton with the SQL passed as their first argument. Failures are logged
 * with all their arguments and rethrown as the driver's exception.
 */
package io.oblevik.runtime.profiler.jdbc.proxy;

import io.oblevik.runtime.profiler.jdbc.JdbcProfiler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dynamic proxy for java.sql.Statement used to instrument Jdbc invocations with profiling.
 *
 */
public class StatementProxy implements InvocationHandler {

  private static final Logger log = LoggerFactory.getLogger("jdbc_profiler");

  private static final Class<?>[] INTERFACES = {Statement.class};

  private final Statement stmt;

  private StatementProxy(Statement stmt) {
    this.stmt = stmt;
  }

  public static Statement newInstance(Statement stmt) {
    return (Statement)Proxy.newProxyInstance(
        stmt.getClass().getClassLoader(),
        INTERFACES,
        new StatementProxy(stmt));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    boolean profile = method.getName().startsWith("execute");
    long t = profile ? System.currentTimeMillis() : 0;
    try {
      return method.invoke(stmt, args);
    } catch (InvocationTargetException e) {
      // Arrays.toString prints "null" for calls without arguments, such as executeBatch.
      throw ProxyExceptionHandler.handleException(e, args);
    } finally {
      // execute methods without sql argument (e.g. executeBatch()) have no sql to record
      if (profile && args != null && args.length > 0) {
        onExecute(t, System.currentTimeMillis(), (String)args[0]);
      }
    }
  }

  private void onExecute(long t1, long t2, String sql) {
    JdbcProfiler.getSingleton().sqlExecuted(sql, t2 - t1);
  }
}
