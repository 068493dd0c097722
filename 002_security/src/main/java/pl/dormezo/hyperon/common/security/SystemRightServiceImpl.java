/*
 * Keeps one read right per profile in step with profile changes. It writes the right rows through
 * SystemRightDao and the role links through its native queries, and each public method runs in a
 * transaction.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.dao.SystemRightDao;
import pl.dormezo.hyperon.common.security.domain.SystemRightJPA;
import pl.dormezo.hyperon.common.security.domain.SystemRights;

@Service
@RequiredArgsConstructor
public class SystemRightServiceImpl implements SystemRightService {

    private static final Logger log = LoggerFactory.getLogger(SystemRightServiceImpl.class);

    private final SystemRightDao dao;

    /**
     * @return the read right of a profile, e.g. PRF_R_MOTOR for profile "motor"
     */
    static String profileReadRight(String profileCode) {
        // Locale.ROOT keeps the result independent of the server locale, e.g. of Turkish dotted-i
        // rules.
        return SystemRights.PRF_R_.name() + profileCode.toUpperCase(Locale.ROOT);
    }

    @Override
    @Transactional
    public void addProfileRights(String profileCode) {
        String code = profileReadRight(profileCode);
        // Adding twice is harmless: an existing right keeps its row and description.
        if (!dao.existsById(code)) {
            log.info("adding right {}", code);
            dao.save(new SystemRightJPA(code, "Read access to profile " + profileCode));
        }
    }

    @Override
    @Transactional
    public void deleteProfileAccessRights(String profileCode) {
        String code = profileReadRight(profileCode);
        log.info("deleting right {}", code);
        // Links go first, so no role stays linked to a removed code.
        dao.deleteRoleRights(code);
        dao.deleteById(code);
    }

    @Override
    @Transactional
    public void changeProfileRights(String oldCode, String newCode) {
        String oldRight = profileReadRight(oldCode);
        String newRight = profileReadRight(newCode);
        // Codes differing only in case, e.g. "motor" and "Motor", give one right; going on would
        // move the links onto themselves and then delete that right.
        if (oldRight.equals(newRight)) {
            return;
        }
        log.info("moving right {} to {}", oldRight, newRight);
        // This direct call joins the current transaction, and the new right exists before any link
        // is pointed at it.
        addProfileRights(newCode);
        dao.moveRoleRights(oldRight, newRight);
        dao.deleteById(oldRight);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRightsForProfile(String profileCode) {
        return dao.existsById(profileReadRight(profileCode));
    }
}
