/*
 * Subclass of OblevikContext whose set delegates to with and returns itself, and whose getNull
 * yields SKIP_PARENT.
 */
package io.oblevik.runtime.core;

public class OblevikSubContext extends OblevikContext {

    public OblevikSubContext(Object... args) {
        super(args);
    }

    @Override
    public OblevikSubContext set(final String path, final Object value) {
        with(path, value);
        return this;
    }

    @Override
    protected Object getNull() {
        return SKIP_PARENT;
    }
}
