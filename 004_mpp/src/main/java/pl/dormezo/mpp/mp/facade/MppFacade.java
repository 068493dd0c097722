package pl.dormezo.mpp.mp.facade;

/**
 * Operations of the management side that span several services.
 */
public interface MppFacade {

    /**
     * Applies the session's changes to the published rows and closes it as PUBLISHED with the
     * message.
     */
    void publishWorkSession(int sessionId, String message);
}
