/*
 * Creates a dynamic PreparedStatement proxy that forwards every call to the real statement. Calls
 * whose method name starts with "execute" are timed in milliseconds and reported to the
 * JdbcProfiler singleton together with the SQL given at creation, because a prepared execute call
 * has no SQL argument. An exception thrown by the real statement is logged with that SQL and
 * rethrown as its cause.
 */
package pl.dormezo.hyperon.runtime.profiler.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.profiler.jdbc.JdbcProfiler;

public class PreparedStatementProxy implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger(PreparedStatementProxy.class);

    /**
     * The proxy implements this interface and the interfaces it extends, but not the driver's
     * concrete class, so casts to that class fail.
     */
    private static final Class<?>[] INTERFACES = {PreparedStatement.class};

    private final PreparedStatement ps;
    private final String sql;

    private PreparedStatementProxy(final String sql, final PreparedStatement ps) {
        this.sql = sql;
        this.ps = ps;
    }

    public static PreparedStatement newInstance(final String sql, final PreparedStatement ps) {
        // Uses the real statement's class loader so the proxy can be defined where the driver's
        // types are visible.
        return (PreparedStatement)
                Proxy.newProxyInstance(
                        ps.getClass().getClassLoader(),
                        INTERFACES,
                        new PreparedStatementProxy(sql, ps));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final boolean profile = method.getName().startsWith("execute");
        // The clock is read only for execute methods; other calls skip timing.
        final long t = profile ? System.currentTimeMillis() : 0;
        try {
            return method.invoke(ps, args);
        } catch (final InvocationTargetException e) {
            // Rethrows the cause, e.g. a SQLException, so callers see the driver's exception
            // rather than the reflective wrapper.
            throw handleException(e);
        } finally {
            // Being in finally, failed executions are timed and recorded as well as successful
            // ones.
            if (profile) {
                onExecute(t, System.currentTimeMillis());
            }
        }
    }

    private void onExecute(final long t1, final long t2) {
        JdbcProfiler.getSingleton().sqlExecuted(sql, t2 - t1);
    }

    private Throwable handleException(final InvocationTargetException  e) {
        log.error("failed to execute prepared statement: {}", sql);
        return e.getCause() != null ? e.getCause() : e;
    }

}
