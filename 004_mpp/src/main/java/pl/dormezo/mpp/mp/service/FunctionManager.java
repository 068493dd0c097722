package pl.dormezo.mpp.mp.service;

import java.util.Collection;

/**
 * Changes to functions and flows, made in the current user's work session.
 */
public interface FunctionManager {

    /**
     * Marks the functions (flows as FLOW) DELETE in the current user's open session (opened if
     * needed); they go when the session is published.
     */
    void markFunctionsToDelete(Collection<Integer> functionIds);
}
