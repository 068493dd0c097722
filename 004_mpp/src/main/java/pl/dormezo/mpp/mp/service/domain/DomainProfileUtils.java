package pl.dormezo.mpp.mp.service.domain;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import lombok.RequiredArgsConstructor;
import pl.dormezo.mpp.dao.domain.DomainProfileDao;

/**
 * Clears what refers to a profile about to be deleted.
 */
@Component
@RequiredArgsConstructor
public class DomainProfileUtils {

    private final DomainProfileDao profileDao;

    /**
     * Drops the profile's configuration. The runtime's archived rows keep their profile code: its
     * change watchers read the last update of a profile from them. Does nothing the second time.
     */
    @Transactional
    public void clearProfileInAllRelatedObjects(String profileCode) {
        profileDao.findById(profileCode).ifPresent(profile -> profile.setProfileConfiguration(null));
    }
}
