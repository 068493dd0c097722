/*
 * Answers whether a profile must be hidden: true only when UserRoleChecker.hasRight reports
 * neither PRF_R_ALL nor the profile's own read right.
 */
package pl.dormezo.hyperon.common.security;

import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.domain.SystemRights;

@Service
public class AccessByProfileServiceImpl implements AccessByProfileService {

    @Override
    public boolean isNoReadRight(String profileCode) {
        return !UserRoleChecker.hasRight(SystemRights.PRF_R_ALL)
                && !UserRoleChecker.hasRight(SystemRightServiceImpl.profileReadRight(profileCode));
    }
}
