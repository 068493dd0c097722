/*
 * Builds a context from alternating key-value arguments, optionally preceded by a parent
 * DefaultContext that lookups fall back to. The constructor stores each pair through set, and get
 * checks this context first. It consults the parent only when the local value is null. A locally
 * stored SKIP_PARENT marker yields null without reaching the parent.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.context.DefaultContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Context built from key-value arguments, optionally backed by a parent context.
 */
public class AdhocContext extends OblevikContext {

    private DefaultContext parent;

    public AdhocContext(Object ...args) {
        super();
        if (args.length == 0) {
            return;
        }
        int i = 0;
        // Only the first argument can be the parent: for (parent, "a", 1) the pairs start at index
        // 1.
        if (args[0] instanceof DefaultContext) {
            // if first argument is an context it will be used as a parent
            this.parent = (DefaultContext)args[0];
            i = 1;
        }
        // The parent is excluded from the count, so (parent, "a") leaves 1 argument and throws.
        assertWellPaired(args.length - i);
        while (i < args.length) {
            // String.valueOf turns a null key into the text "null" rather than failing.
            String key = String.valueOf(args[i++]);
            Object val = args[i++];
            set(key, val);
        }
    }

    private void assertWellPaired(int size) {
        if (size % 2 != 0) {
            throw new OblevikRuntimeException("Error creating adhoc context: key-value arguments have to be well paired. Parent context must be first argument if exists.");
        }
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        if (value == null && parent != null) {
            value = parent.get(path);
        } else if (value == SKIP_PARENT) {
            value = null;
        }
        return value;
    }
}
