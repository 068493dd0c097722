package io.oblevik.runtime.engine.core.function;

import lombok.Getter;

/**
 * A function known to the engine by name; its type selects the invoker that runs it.
 */
@Getter
public class Function {

    private final String name;

    /**
     * Name of the invoker, e.g. {@code groovy}, {@code rhino}, {@code prop}.
     */
    private final String type;

    public Function(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Digest of the function source; null when the function has none.
     */
    public String getDigest() {
        return null;
    }

    public int getRegionVersionId() {
        return 0;
    }

    @Override
    public String toString() {
        return "Function[" + name + ", " + type + "]";
    }
}
