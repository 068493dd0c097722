package io.oblevik.runtime.invoker.python;

import java.util.HashSet;
import java.util.Set;

import jep.Interpreter;

/**
 * Per-thread state: the thread's interpreter and the implIds already defined in it; not
 * thread-safe.
 */
public class ThreadContext {

    final Interpreter interpreter;

    /**
     * Plain HashSet, which is enough because only the owning thread touches it.
     */
    final Set<Integer> compiledFunctions;

    int invokeCount;

    public ThreadContext(Interpreter interpreter) {
        this.interpreter = interpreter;
        this.compiledFunctions = new HashSet<>();
    }

}
