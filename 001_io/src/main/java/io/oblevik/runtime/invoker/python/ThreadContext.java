package io.oblevik.runtime.invoker.python;

import java.util.HashMap;
import java.util.Map;

import jep.Interpreter;

/**
 * Per-thread state: the thread's interpreter and, by implId, the prepared function last defined
 * in it; not thread-safe.
 */
public class ThreadContext {

    final Interpreter interpreter;

    /**
     * Plain HashMap, which is enough because only the owning thread touches it.
     */
    final Map<Integer, PreparedPythonFunction> compiledFunctions;

    int invokeCount;

    public ThreadContext(Interpreter interpreter) {
        this.interpreter = interpreter;
        this.compiledFunctions = new HashMap<>();
    }

}
