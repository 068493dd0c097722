/*
 * Turns a system user and an event type into a LoginEvent row and stores it through LoginEventDao,
 * one row per call.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.dao.LoginEventDao;
import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

@Service
@RequiredArgsConstructor
public class LoginEventServiceImpl implements LoginEventService {

    private final LoginEventDao dao;

    /**
     * Stored in a transaction of its own, so the event stays whatever happens to the caller's.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveLoginEvent(SystemUser user, LoginEvent.Type type) {
        LoginEvent event = new LoginEvent();
        // The user must not be null; its id and login are copied in, so the row keeps the login
        // the user had at this moment.
        event.setUserId(user.getId());
        event.setLogin(user.getLogin());
        event.setType(type);
        // The date is the server clock at save time, not the time the login began.
        event.setEventDate(new Date());
        dao.save(event);
    }
}
