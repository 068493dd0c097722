package pl.dormezo.hyperon.common.security;

import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Records the login events of users.
 */
public interface LoginEventService {

    void saveLoginEvent(SystemUser user, LoginEvent.Type type);
}
