package io.oblevik.runtime.flow;

/**
 * Flows share the function namespace under a prefixed code, so a flow and a function may have
 * the same name. The prefix holds neither ':' nor '@', which mark a code that is already versioned.
 */
public final class FlowPrefix {

    public static final String PREFIX = "flow$";

    private FlowPrefix() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * @return the code with the flow prefix; a code that has it already is returned as it is
     */
    public static String withPrefix(String code) {
        if (code == null || code.startsWith(PREFIX)) {
            return code;
        }
        return PREFIX + code;
    }

    /**
     * @return the code without the flow prefix; a code without it is returned as it is
     */
    public static String withoutPrefix(String code) {
        if (code == null || !code.startsWith(PREFIX)) {
            return code;
        }
        return code.substring(PREFIX.length());
    }

}
