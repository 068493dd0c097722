/*
 * Legacy context whose first constructor argument may be a parent DefaultContext, followed by
 * key-value pairs; reads fall back to the parent when the own value is null.
 */
package pl.dormezo.hyperon.runtime.core;

import org.tordetra.engine.core.context.DefaultContext;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Legacy Hyperon context.
 *
 */
@Deprecated
public class AdhocContext extends HyperonContext {

    private DefaultContext parent;

    public AdhocContext(Object... args) {
        super();

        if (args.length == 0) {
            return;
        }

        int i = 0;
        if (args[0] instanceof DefaultContext) {
            this.parent = (DefaultContext) args[0];
            ++i;
        }
        // Pairs are counted after the parent: (parent, "a", 1) passes, ("a") throws.
        assertWellPaired(args.length - i);

        while (i < args.length) {
            // String.valueOf turns a null key into "null".
            String key = String.valueOf(args[i++]);
            Object val = args[i++];
            set(key, val);
        }
    }

    private void assertWellPaired(int size) {
        if (size % 2 != 0) {
            throw new HyperonRuntimeException("Error creating adhoc context: key-value arguments have to be "
                    + "well paired. Parent context must be first argument if exists.");
        }
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        // A null own value falls back to the parent; a stored SKIP_PARENT instead yields null with
        // no parent lookup.
        if (value == null && parent != null) {
            value = parent.get(path);
        } else if (value == SKIP_PARENT) {
            value = null;
        }

        return value;
    }
}
