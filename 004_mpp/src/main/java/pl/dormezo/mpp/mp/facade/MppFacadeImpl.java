/*
 * Publishes a work session in one transaction, first applying its element changes and then closing
 * it.
 */
package pl.dormezo.mpp.mp.facade;

import io.oblevik.runtime.dev.perspective.RuntimeSessionStatus;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.worksession.WorkSessionJdbcDao;

@Service
@Slf4j
@RequiredArgsConstructor
public class MppFacadeImpl implements MppFacade {

    private final WorkSessionJdbcDao sessionDao;

    @Override
    @Transactional
    public void publishWorkSession(int sessionId, String message) {
        log.debug("publishing work session {}: {}", sessionId, message);
        sessionDao.publishElements(sessionId);
        // Throws IllegalStateException when the session is not open. Being a runtime exception, it
        // rolls back the publish updates made just before.
        sessionDao.close(sessionId, RuntimeSessionStatus.PUBLISHED, message);
    }
}
