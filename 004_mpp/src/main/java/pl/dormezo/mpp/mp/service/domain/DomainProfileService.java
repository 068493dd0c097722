package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

/**
 * Domain profiles: listing, lookup, creation, renaming, configuration and deletion, with each
 * profile's access rights kept in step.
 */
public interface DomainProfileService {

    /**
     * Codes and descriptions of all profiles, ordered by code.
     */
    List<DomainProfileDto> getAll();

    /**
     * All profiles with their configuration, ordered by code.
     */
    List<DomainProfileDto> getAllWithDetails();

    List<String> getAllProfilesCodes();

    /**
     * The profile with its configuration; empty when no profile has the code.
     */
    Optional<DomainProfileDto> findConfigurationDetailsFor(String profileCode);

    /**
     * Deletes the profile and its access rights; fails when it is missing or still used.
     */
    void deleteProfileIfNotUsedOrThrow(String profileCode);

    /**
     * The profile, or null when no profile has the code.
     */
    DomainProfileDto findByCode(String profileCode);

    /**
     * Creates the profile with its access rights; fails for null, a reserved or a taken code.
     */
    void save(DomainProfileDto profile);

    boolean exists(String profileCode);

    /**
     * The profiles the current user may read.
     */
    List<DomainProfileDto> getAllUserAllowedProfiles();

    /**
     * Updates the profile stored under oldCode, renaming it (only when unused) if the code
     * changed.
     */
    void updateExistingProfile(DomainProfileDto bean, String oldCode);

    /**
     * Updates the profile's description and configuration, renaming it first if the code changed.
     */
    void updateProfileConfiguration(DomainProfileDto bean, String oldCode);
}
