/*
 * Creates a dynamic Statement proxy that forwards each call to the real statement. Since a plain
 * statement has no fixed SQL, the text is taken from the first argument of each execute call and
 * reported with the elapsed milliseconds to the JdbcProfiler singleton. An exception from the
 * statement is logged with all call arguments and rethrown as its cause.
 */
package pl.dormezo.hyperon.runtime.profiler.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.profiler.jdbc.JdbcProfiler;

public class StatementProxy implements InvocationHandler {

    /**
     * Logs under the name "jdbc_profiler" rather than the class name, unlike
     * PreparedStatementProxy.
     */
    private static final Logger log = LoggerFactory.getLogger("jdbc_profiler");

    private static final Class<?>[] INTERFACES = {Statement.class};

    private final Statement stmt;

    private StatementProxy(final Statement stmt) {
        this.stmt = stmt;
    }

    public static Statement newInstance(final Statement stmt) {
        return (Statement)
                Proxy.newProxyInstance(
                        stmt.getClass().getClassLoader(),
                        INTERFACES,
                        new StatementProxy(stmt));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final boolean profile = method.getName().startsWith("execute");
        // Only methods named execute... read the clock; e.g. close or setFetchSize are forwarded
        // without timing.
        final long t = profile ? System.currentTimeMillis() : 0;
        try {
            return method.invoke(stmt, args);
        } catch (final InvocationTargetException e) {
            // Replaces the reflective wrapper with the driver's own exception so callers catch the
            // expected type.
            throw handleException(e, args);
        } finally {
            // argument-less executions (e.g. executeBatch) carry no SQL text to record
            if (profile && args != null && args.length > 0) {
                // Every Statement execute method that takes arguments takes the SQL string first,
                // so this cast holds for them.
                onExecute(t, System.currentTimeMillis(), (String) args[0]);
            }
        }
    }

    private void onExecute(final long t1, final long t2, final String sql) {
        JdbcProfiler.getSingleton().sqlExecuted(sql, t2 - t1);
    }

    private Throwable handleException(final InvocationTargetException  e, final Object[] args) {
        // Arrays.toString prints "null" when the call had no arguments.
        log.error("failed to execute statement: {}", Arrays.toString(args));
        return e.getCause() != null ? e.getCause() : e;
    }

}
