package pl.dormezo.mpp.mp.service.profile;

/**
 * Removes a domain profile with everything in it.
 */
public interface ProfileRemoveService {

    /**
     * Removes the profile, its regions and versions, parameters, functions, domain and context
     * types; all or nothing.
     *
     * @throws pl.dormezo.mpp.mp.service.domain.exception.DomainProfileNotFoundException when there
     *                                                                                   is no such profile
     */
    void removeProfileWithAllRelatedElements(String profileCode);
}
