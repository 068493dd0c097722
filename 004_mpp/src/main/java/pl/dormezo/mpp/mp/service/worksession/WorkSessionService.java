package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

/**
 * The current user's work session, in which changes wait until they are published or rejected.
 */
public interface WorkSessionService {

    /**
     * The current user's open session; when there is none, a new one if create is set, else null.
     */
    WorkSession getWorkSession(boolean create);

    /**
     * Drops the session's copies and closes it as REJECTED with the message.
     */
    void rejectWorkSession(int sessionId, String message, String profileCode);
}
