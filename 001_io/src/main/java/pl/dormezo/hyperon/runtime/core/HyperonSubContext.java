/*
 * Context whose set returns this subtype for chaining and whose missing values resolve to
 * SKIP_PARENT rather than null.
 */
package pl.dormezo.hyperon.runtime.core;

@Deprecated
public class HyperonSubContext extends HyperonContext {

    public HyperonSubContext(Object... args) {
        super(args);
    }

    @Override
    public HyperonSubContext set(String path, Object value) {
        with(path, value);

        return this;
    }

    @Override
    protected Object getNull() {
        return SKIP_PARENT;
    }
}
