/*
 * Keeps one process-wide current dialect in a shared DialectTemplate and resolves dialect codes
 * through a static map whose values are dialect instances or class names. The static initializer
 * registers six built-in dialects, logs them and only then creates the template. set installs a
 * dialect instance directly. For a string, set looks it up in the map and, when the string is
 * absent, treats it as a class name to load reflectively. setup stores the result in the template
 * and logs it through DialectPrinter. Instance methods only delegate to this static state, so
 * every DialectRegistry object shares one map and one template.
 */
package pl.dormezo.hyperon.runtime.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.exception.UnrecognizedDialectException;
import pl.dormezo.hyperon.runtime.sql.dialect.DatabaseDialect;
import pl.dormezo.hyperon.runtime.sql.dialect.DialectParser;
import pl.dormezo.hyperon.runtime.sql.dialect.H2HyperonDialect;
import pl.dormezo.hyperon.runtime.sql.dialect.HsqlHyperonDialect;
import pl.dormezo.hyperon.runtime.sql.dialect.MsSQL2012HyperonDialect;
import pl.dormezo.hyperon.runtime.sql.dialect.MySQLHyperonDialect;
import pl.dormezo.hyperon.runtime.sql.dialect.OracleHyperonDialect;
import pl.dormezo.hyperon.runtime.sql.dialect.PostgresqlHyperonDialect;

/**
 * Provides access to database-specific stuff.
 *
 */
public class DialectRegistry {

    private static final Logger log = LoggerFactory.getLogger(DialectRegistry.class);

    /**
     * Default dialect
     */
    public static final HyperonDialect DEFAULT_DIALECT = new OracleHyperonDialect();

    /**
     * Values are HyperonDialect instances or class-name Strings; setDialects can add any Object,
     * and set rejects other value types with UnrecognizedDialectException.
     */
    private static Map<String, Object> dialects = new HashMap<>();

    /**
     * One template holds the current dialect and schema for every caller of this class.
     */
    private static final DialectTemplate template;

    static {
        dialects.put(DatabaseDialect.ORACLE.getDialect(), new OracleHyperonDialect());
        dialects.put(DatabaseDialect.HSQLAB.getDialect(), new HsqlHyperonDialect());
        dialects.put(DatabaseDialect.H2.getDialect(), new H2HyperonDialect());
        dialects.put(DatabaseDialect.MSSQL2012.getDialect(), new MsSQL2012HyperonDialect());
        dialects.put(DatabaseDialect.POSTGRESQL.getDialect(), new PostgresqlHyperonDialect());
        dialects.put(DatabaseDialect.MYSQL.getDialect(), new MySQLHyperonDialect());

        logRegisteredDialects();
        template = new DialectTemplate();
    }

    /**
     * Zarejestrowanie dialektu z rozpoznywaniem tabel/kolumn.
     */
    public static void setup(HyperonDialect dialect) {
        // Since create and getDialectTemplate hand out this same template, code already holding it
        // sees the new dialect.
        template.setDialect(dialect);

        // The report string is built only when info logging is enabled.
        if (log.isInfoEnabled()) {
            log.info("Using Oblevik dialect: \n{}\n", DialectPrinter.print(dialect));
        }
    }

    /**
     * A missing class or failed construction surfaces as UnrecognizedDialectException.
     */
    private static void setupDialectClassName(String className) {
        log.info("using dialect class: {}", className);
        Class<HyperonDialect> dialectClass = classForName(className);
        setup(createInstance(dialectClass));
    }

    /**
     * A code mapped to an instance recurses once into the instance branch, and a code mapped to a
     * String loads that class; an unmapped string is itself tried as a fully qualified class name,
     * while null or any other object throws.
     */
    public static void set(Object obj) {
        if (obj instanceof HyperonDialect) {
            setup((HyperonDialect)obj);
        } else if (obj instanceof String code) {
            Object value = dialects.get(code);
            if (value != null) {
                log.debug("dialect [{}] mapped to [{}]", code, value);
                if (value instanceof HyperonDialect) {
                    set(value);
                } else if (value instanceof String) {
                    setupDialectClassName(value.toString());
                } else {
                    throw new UnrecognizedDialectException(obj);
                }
            } else {
                setupDialectClassName(code);
            }
        } else {
            throw new UnrecognizedDialectException(obj);
        }
    }

    /**
     * Ustawia dialekt na podstawie URL połączenia JDBC.
     */
    @Deprecated
    public void setDialectByUrl(List<Object> objects) {
        String databaseDialect = DialectParser.getDatabaseDialect(objects);
        setDialect(databaseDialect);
    }

    /**
     * The code derived from the JDBC URL goes through set, so an unmapped result is tried as a
     * class name.
     */
    public void setDialectByUrl(String jdbcUrl) {
        String databaseDialect = DialectParser.getDatabaseDialect(jdbcUrl);
        setDialect(databaseDialect);
    }

    public void setDialect(Object obj) {
        set(obj);
    }

    public static void setSchema(String schema) {
        // The schema lives on the shared template and so applies to every user of it.
        template.setSchema(schema);
    }

    /**
     * Dołącza podane mapowania do zarejestrowanych dialektów (istniejące klucze są nadpisywane)
     *
     * @param dialects dialekty które chcemy zarejestrować
     */
    public void setDialects(Map<String, Object> dialects) {
        // Codes added here become visible to every instance and to the static lookups in set and
        // getDialectFor.
        DialectRegistry.dialects.putAll(dialects);
    }

    public DialectTemplate create() {
        // Returns the same shared template on every call.
        return template;
    }

    public static HyperonDialect getDialect() {
        return template.getDialect();
    }

    public static DialectTemplate getDialectTemplate() {
        return template;
    }

    /**
     * Unlike set, an unknown code throws instead of being tried as a class name, and the current
     * dialect stays unchanged; a String value yields a fresh instance per call, an instance value
     * is returned as registered.
     */
    public static HyperonDialect getDialectFor(String dialectName) {
        if (!dialects.containsKey(dialectName)) {
            throw new UnrecognizedDialectException(dialectName);
        }
        Object value = dialects.get(dialectName);
        if (value instanceof String) {
            Class<HyperonDialect> dialectClass = classForName(value.toString());
            return createInstance(dialectClass);
        }
        return (HyperonDialect) value;
    }

    /**
     * The cast is unchecked, so the loaded class is checked against the expected type only when
     * the result is used, for example as a HyperonDialect.
     */
    @SuppressWarnings("unchecked")
    static <T> Class<T> classForName(String className) {
        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new UnrecognizedDialectException(className, e);
        }
    }

    /**
     * Needs an accessible no-argument constructor; any reflective failure is wrapped in
     * UnrecognizedDialectException.
     */
    static <T> T createInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnrecognizedDialectException(clazz, e);
        }
    }

    /**
     * Instances print as their class name and Strings as they are; the guard skips the padding
     * work when debug is off, though the loop still runs.
     */
    static void logRegisteredDialects() {
        log.debug("registered mpp dialects:");
        for (Map.Entry<String, Object> entry: dialects.entrySet()) {
            String code = entry.getKey();
            Object value = entry.getValue();
            String desc;
            if (value instanceof HyperonDialect) {
                desc = value.getClass().getName();
            } else {
                desc = String.valueOf(value);
            }
            if (log.isDebugEnabled()) {
                log.debug("  {} : {}", StringUtils.rightPad(code, 16), desc);
            }
        }
    }
}
