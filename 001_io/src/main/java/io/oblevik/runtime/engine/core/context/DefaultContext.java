package io.oblevik.runtime.engine.core.context;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Context of key-value pairs with case-insensitive keys (stored lower-cased), the input level values
 * of the last evaluation, and an optional adhoc parent that {@link #get(String)} falls back to.
 */
public class DefaultContext implements ParamContext {

    private final Map<String, Object> userContext = new HashMap<>();

    private Object[] levelValues;

    private DefaultContext parent;

    /**
     * @param args key-value pairs, e.g. ("age", 30, "name", "Ann")
     */
    public DefaultContext(Object... args) {
        if (args.length % 2 != 0) {
            throw new TordeTraException("CONTEXT_ARGS", "context arguments have to be key-value pairs");
        }
        for (int i = 0; i < args.length; i += 2) {
            with(String.valueOf(args[i]), args[i + 1]);
        }
    }

    /**
     * @return the value under the key, or the parent's value when this context has none
     */
    public Object get(String path) {
        Object value = userContext.get(normalize(path));
        if (value == null && parent != null) {
            value = parent.get(path);
        }
        return value;
    }

    /**
     * @return true when {@link #get(String)} finds a value for the path
     */
    public boolean has(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public DefaultContext with(String key, Object value) {
        return with(key, value, true);
    }

    /**
     * @param normalizeKey false only for keys already in lower case
     */
    public DefaultContext with(String key, Object value, boolean normalizeKey) {
        userContext.put(normalizeKey ? normalize(key) : key, value);
        return this;
    }

    /**
     * Sets the adhoc parent context and returns itself.
     */
    protected DefaultContext adhoc(DefaultContext parent) {
        this.parent = parent;
        return this;
    }

    public Map<String, Object> getUserContext() {
        return userContext;
    }

    @Override
    public Object[] getLevelValues() {
        return levelValues;
    }

    @Override
    public void setLevelValues(Object... levelValues) {
        this.levelValues = levelValues;
    }

    private static String normalize(String key) {
        return key != null ? key.toLowerCase(Locale.ROOT) : null;
    }
}
