/*
 * Wraps a PreparedStatement so that each call whose method name starts with "execute" is timed in
 * milliseconds. The time is reported to the JdbcProfiler singleton together with the SQL text
 * captured when the statement was prepared, and every other call passes straight through.
 */
package io.oblevik.runtime.profiler.jdbc.proxy;

import io.oblevik.runtime.profiler.jdbc.JdbcProfiler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

import lombok.extern.slf4j.Slf4j;

/**
 * dynamic proxy for java.sql.PreparedStatement used to instrument Jdbc invocations with profiling.
 *
 */
@Slf4j
public class PreparedStatementProxy implements InvocationHandler {

  private static final Class<?>[] INTERFACES = {PreparedStatement.class};

  private final PreparedStatement ps;
  /**
   * Kept from prepareStatement, so every execution of this statement reports the same text
   * whatever parameters were bound.
   */
  private final String sql;

  private PreparedStatementProxy(String sql, PreparedStatement ps) {
    this.sql = sql;
    this.ps = ps;
  }

  public static PreparedStatement newInstance(String sql, PreparedStatement ps) {
    return (PreparedStatement)Proxy.newProxyInstance(
        ps.getClass().getClassLoader(),
        INTERFACES,
        new PreparedStatementProxy(sql, ps));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    boolean profile = method.getName().startsWith("execute");
    long t = profile ? System.currentTimeMillis() : 0;
    try {
      return method.invoke(ps, args);
    } catch (InvocationTargetException e) {
      throw ProxyExceptionHandler.handleException(e, sql);
    } finally {
      // Runs in finally, so an execution that throws is still recorded with the time until it
      // failed.
      if (profile) {
        onExecute(t, System.currentTimeMillis());
      }
    }
  }

  private void onExecute(long t1, long t2) {
    JdbcProfiler.getSingleton().sqlExecuted(sql, t2 - t1);
  }
}
