/*
 * Turns the InvocationTargetException raised by reflective calls back into the wrapped object's
 * own exception, so the proxies rethrow what the driver threw. Depending on the overload, the
 * failed statement's SQL or arguments are logged first.
 */
package io.oblevik.runtime.profiler.jdbc.proxy;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * deal with exception in dynamic proxy.
 *
 */
@Slf4j
public abstract class ProxyExceptionHandler {

  static Throwable handleException(InvocationTargetException e, Object[] args) {
    log.error("failed to execute statement: {}", Arrays.toString(args));
    return unwrap(e);
  }

  static Throwable handleException(InvocationTargetException e, String sql) {
    log.error("failed to execute prepared statement: {}", sql);
    return unwrap(e);
  }

  static Throwable handleException(InvocationTargetException e) {
    return unwrap(e);
  }

  static Throwable unwrap(InvocationTargetException e) {
    // When there is no cause, the wrapper itself is returned.
    return e.getCause() != null ? e.getCause() : e;
  }
}
