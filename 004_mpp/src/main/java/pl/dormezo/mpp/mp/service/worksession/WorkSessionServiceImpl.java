/*
 * Finds, opens and rejects work sessions through WorkSessionJdbcDao. The user comes from
 * LoginHelper, so getWorkSession answers for whoever is logged in on the calling thread.
 */
package pl.dormezo.mpp.mp.service.worksession;

import io.oblevik.runtime.dev.perspective.RuntimeSessionStatus;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.worksession.WorkSessionJdbcDao;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

@Service
@Slf4j
@RequiredArgsConstructor
public class WorkSessionServiceImpl implements WorkSessionService {

    private final WorkSessionJdbcDao sessionDao;

    @Override
    @Transactional
    public WorkSession getWorkSession(boolean create) {
        String userName = LoginHelper.getCurrentUserName();
        Integer id = sessionDao.findOpenSessionId(userName);
        // With create false and no open session, nothing is written and null is returned. Lookup
        // and creation share one transaction.
        if (id == null && create) {
            id = sessionDao.createOpenSession(userName);
            log.debug("work session {} opened for {}", id, userName);
        }
        return id == null ? null : new WorkSession(id);
    }

    @Override
    @Transactional
    public void rejectWorkSession(int sessionId, String message, String profileCode) {
        log.debug("rejecting work session {} (profile {}): {}", sessionId, profileCode, message);
        // Copies are archived before the session is closed, in one transaction, so a failure in
        // either step leaves the session open with its copies. profileCode is only logged.
        sessionDao.archiveCopies(sessionId);
        sessionDao.close(sessionId, RuntimeSessionStatus.REJECTED, message);
    }
}
