/*
 * Holds one process-wide dialect configuration: a static map from dialect codes to either
 * RuntimeDialect instances or class-name strings, plus a single DialectTemplate that every setter
 * reconfigures. set resolves its argument to a RuntimeDialect and hands it to the template; the
 * registry's instance methods act on this same static state, so every DialectRegistry instance
 * shares one configuration. Callers must apply a dialect through one of the setters before using
 * the template's SQL helpers, because the template starts with no dialect.
 */
package io.oblevik.runtime.sql;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.exception.UnrecognizedDialectException;
import io.oblevik.runtime.sql.dialect.DatabaseDialect;
import io.oblevik.runtime.sql.dialect.DialectParser;
import io.oblevik.runtime.sql.dialect.H2RuntimeDialect;
import io.oblevik.runtime.sql.dialect.HsqlRuntimeDialect;
import io.oblevik.runtime.sql.dialect.MsSQLRuntimeDialect;
import io.oblevik.runtime.sql.dialect.MySQLRuntimeDialect;
import io.oblevik.runtime.sql.dialect.OracleRuntimeDialect;
import io.oblevik.runtime.sql.dialect.PostgresqlRuntimeDialect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DialectRegistry {

    public static final RuntimeDialect DEFAULT_DIALECT = new OracleRuntimeDialect();

    /**
     * Values are either RuntimeDialect instances or fully qualified class names; set and
     * getDialectFor handle both shapes.
     */
    private static final Map<String, Object> dialects = new HashMap<>();

    static {
        // Built-in codes come from DatabaseDialect, so its codes and this map's keys stay aligned.
        dialects.put(DatabaseDialect.ORACLE.getDialect(), new OracleRuntimeDialect());
        dialects.put(DatabaseDialect.HSQLAB.getDialect(), new HsqlRuntimeDialect());
        dialects.put(DatabaseDialect.H2.getDialect(), new H2RuntimeDialect());
        dialects.put(DatabaseDialect.MSSQL2012.getDialect(), new MsSQLRuntimeDialect());
        dialects.put(DatabaseDialect.POSTGRESQL.getDialect(), new PostgresqlRuntimeDialect());
        dialects.put(DatabaseDialect.MYSQL.getDialect(), new MySQLRuntimeDialect());

        // Runs once at class load, so only the built-in entries are logged; entries added later
        // through setDialects are not.
        logRegisteredDialects();
    }

    /**
     * The only template; create and getDialectTemplate both return it, so a later setup or
     * setSchema is seen by every holder.
     */
    private static final DialectTemplate template = new DialectTemplate();

    public static void setup(RuntimeDialect dialect) {
        template.setDialect(dialect);
    }

    /**
     * Loads the class by name and instantiates it through its no-argument constructor; failures
     * surface as UnrecognizedDialectException.
     */
    private static void setupDialectClassName(String className) {
        log.info("using dialect class: {}", className);
        final Class<RuntimeDialect> dialectClass = classForName(className);
        setup(createInstance(dialectClass));
    }

    /**
     * Accepts a dialect instance, a registered code, or a class name. For example, a registered
     * code mapped to an instance recurses once and applies that instance, while
     * "com.acme.MyDialect" is absent from the map and falls through to class loading.
     */
    public static void set(Object obj) {
        if (obj instanceof RuntimeDialect) {
            setup((RuntimeDialect) obj);
        } else if (obj instanceof String) {
            String code = (String) obj;
            Object value = dialects.get(code);
            if (value != null) {
                log.debug("dialect [{}] mapped to [{}]", code, value);
                if (value instanceof RuntimeDialect)
                    set(value);
                else if (value instanceof String)
                    setupDialectClassName(value.toString());
                else
                    throw new UnrecognizedDialectException(obj);
            } else {
                // An unregistered string is taken as a class name, so a misspelled code fails with
                // a class-not-found error rather than an unknown-code error.
                setupDialectClassName(code);
            }
        } else {
            throw new UnrecognizedDialectException(obj);
        }
    }

    @Deprecated
    public void setDialectByUrl(List<Object> objects) {
        // The code derived by DialectParser is resolved like any other string by set.
        String databaseDialect = DialectParser.getDatabaseDialect(objects);
        setDialect(databaseDialect);
    }

    public void setDialectByUrl(String jdbcUrl) {
        String databaseDialect = DialectParser.getDatabaseDialect(jdbcUrl);
        setDialect(databaseDialect);
    }

    public void setDialect(Object obj) {
        set(obj);
    }

    /**
     * Checks DatabaseDialect support first, then requires a registry entry; getDialectFor loads
     * a name mapped to a class-name string as a class.
     */
    public void setDialectName(String name) {
        boolean supports = DatabaseDialect.supports(name);
        if (!supports) throw new OblevikRuntimeException("Dialect unsupported: " + name);
        RuntimeDialect dialect = getDialectFor(name);
        set(dialect);
    }

    public static void setSchema(String schema) {
        template.setSchema(schema);
    }

    /**
     * Merges into the static map, overwriting any existing code with the same key; values should
     * be instances or class-name strings, as set rejects other types.
     */
    public void setDialects(Map<String, Object> dialects) {
        DialectRegistry.dialects.putAll(dialects);
    }

    public DialectTemplate create() {
        return template;
    }

    public static RuntimeDialect getDialect() {
        return template.getDialect();
    }

    public static DialectTemplate getDialectTemplate() {
        return template;
    }

    /**
     * Unlike set, an unknown name is rejected here instead of being tried as a class name; a
     * string value yields a new instance on every call.
     */
    public static RuntimeDialect getDialectFor(String dialectName) {
        if (!dialects.containsKey(dialectName))
            throw new UnrecognizedDialectException(dialectName);
        Object value = dialects.get(dialectName);
        if (value instanceof String) {
            final Class<RuntimeDialect> dialectClass = classForName((String) value);
            return createInstance(dialectClass);
        }
        return (RuntimeDialect) value;
    }

    static <T> Class<T> classForName(String className) {
        try {
            // Unchecked cast; a loaded class that does not implement RuntimeDialect is only caught
            // when the instance is used.
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new UnrecognizedDialectException(className, e);
        }
    }

    static <T> T createInstance(Class<T> clazz) {
        try {
            // Requires an accessible no-argument constructor.
            return clazz.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnrecognizedDialectException(clazz, e);
        }
    }

    static void logRegisteredDialects() {
        log.debug("registered mpp dialects:");
        for (Map.Entry<String, Object> entry : dialects.entrySet()) {
            final String code = entry.getKey();
            final Object value = entry.getValue();
            final String desc;
            if (value instanceof RuntimeDialect) {
                desc = value.getClass().getName();
            } else {
                desc = String.valueOf(value);
            }
            if (log.isDebugEnabled())
                log.debug("  {} : {}", StringUtils.rightPad(code, 16), desc);
        }
    }
}
