package pl.dormezo.mpp.mp.service;

/**
 * Changes to parameters, made in the current user's work session.
 */
public interface ParameterManager {

    /**
     * Marks the parameter DELETE in the current user's open session (opened if needed); it goes
     * when the session is published.
     */
    void markParameterToDelete(Integer parameterId, String profileCode);
}
