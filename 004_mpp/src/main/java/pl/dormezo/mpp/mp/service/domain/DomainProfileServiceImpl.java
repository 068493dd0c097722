/*
 * Manages domain profiles: listing, lookup, creation, renaming, configuration updates and
 * deletion, keeping each profile's access rights in step through the rights service. Reads return
 * DTOs from the DAO. Writes convert a DTO to a DomainProfile entity, check the reserved code and
 * existing codes, then change rights before or after persisting. Updates copy the incoming values
 * onto a freshly loaded entity instead of saving the converted one directly. A rename deletes the
 * old profile and saves a new one under the new code.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import lombok.RequiredArgsConstructor;
import pl.dormezo.hyperon.common.security.AccessByProfileService;
import pl.dormezo.hyperon.common.security.SystemRightService;
import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.ProfileConfiguration;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.converter.DomainProfileConverter;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileCodeReservedException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileExistsException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileIsNullException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileNotFoundException;
import pl.dormezo.mpp.mp.service.domain.exception.UsedDomainProfileException;

@Service
@RequiredArgsConstructor
public class DomainProfileServiceImpl implements DomainProfileService {

    private static final Logger log = LoggerFactory.getLogger(DomainProfileServiceImpl.class);
    /**
     * Compared case-insensitively in throwIfReserved, so "all" and "All" are rejected as well.
     */
    private static final String RESERVED_PROFILE_CODE = "ALL";

    private final DomainProfileDao profileDao;
    private final SystemRightService rightService;
    private final DomainProfileUtils profileUtils;
    private final AccessByProfileService accessService;
    /**
     * Because this final field is initialised here, the Lombok-generated constructor leaves it out
     * and only injects the four fields above.
     */
    private final DomainProfileConverter profileConverter = new DomainProfileConverter();

    //#################################### Public Section ######################################

    @Override
    @Transactional
    public List<DomainProfileDto> getAll() {
        log.debug("fetching all domain profiles");
        return this.profileDao.findAllOrderByCode();
    }

    @Override
    @Transactional
    public List<DomainProfileDto> getAllWithDetails() {
        log.debug("fetching all domain profiles with details");
        return this.profileDao.findAllWithDetails();
    }

    @Override
    @Transactional
    public List<String> getAllProfilesCodes() {
        // Lists codes in the same order that findAllOrderByCode returns them.
        return getAll().stream()
                .map(DomainProfileDto::getCode)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public Optional<DomainProfileDto> findConfigurationDetailsFor(String profileCode) {
        Optional<DomainProfile> entity = profileDao.findByCodeWithDetails(profileCode);
        // Returns an empty Optional when no profile has the code, whereas findByCode returns null
        // in that case.
        return entity.map(profileConverter::toDto);
    }

    @Override
    @Transactional
    public void deleteProfileIfNotUsedOrThrow(String profileCode) {

        log.debug("entering delete DomainProfile with code: {}", profileCode);

        // Looks the profile up as a DTO so that throwIfUsed can read its used flag.
        var profileToDelete = this.profileDao.findOneByCode(profileCode)
                .orElseThrow(() -> notFound(profileCode));

        // Removes the profile's access rights only after the delete succeeded; if the profile is
        // used, the exception stops the method before any rights are touched.
        deleteProfileIfNotUsed(profileToDelete);
        this.rightService.deleteProfileAccessRights(profileCode);

        log.debug("DomainProfile with code: {} deleted successfully", profileCode);
    }

    @Transactional
    @Override
    public DomainProfileDto findByCode(String profileCode) {
        return this.profileDao
                .findById(profileCode).map(this.profileConverter::toDto).orElse(null);
    }

    @Transactional
    @Override
    public void save(DomainProfileDto profile) {

        log.debug("saving profile: {}", profile);

        // Checked before conversion so the converter is never given null.
        if (profile == null) {

            log.error("Can not process save operation because of null profile");
            throw new DomainProfileIsNullException("Save failed");

        }

        var domainProfile = this.profileConverter.toModel(profile);

        // The reserved check runs before the existence check, so "ALL" is reported as reserved
        // even if such a row exists.
        throwIfReserved(domainProfile.getCode());
        throwIfExists(domainProfile);

        // Rights for the new code are created before the profile row is saved.
        this.rightService.addProfileRights(domainProfile.getCode());

        this.profileDao.save(domainProfile);

    }

    @Override
    @Transactional(readOnly = true)
    public boolean exists(String profileCode) {
        return this.profileDao.existsById(profileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainProfileDto> getAllUserAllowedProfiles() {
        // Keeps only profiles for which the current user is not denied read access; the result is
        // an unmodifiable list from Stream.toList.
        return getAllWithDetails().stream()
                .filter(profile -> !this.accessService.isNoReadRight(profile.getCode()))
                .toList();
    }

    //#################################### SAVE UPDATED PROFILE Section ######################################

    @Transactional
    @Override
    public void updateExistingProfile(DomainProfileDto bean, String oldCode) {

        log.debug("updating existing DomainProfile: {} where previous code was: {}", bean, oldCode);

        updateExistingProfile(this.profileConverter.toModel(bean), oldCode);

        log.debug("DomainProfile: {} where previous code was: {} saved successfully", bean, oldCode);

    }

    /**
     * Performs a rename when needed, then reloads the profile under its current code and copies
     * the incoming values onto the loaded entity.
     */
    private void updateExistingProfile(DomainProfile domainProfile, String oldCode) {

        throwIfDomainProfileIsNull(domainProfile, oldCode);

        // A null oldCode counts as unchanged, so only the reload-and-update path below runs.
        if (codeChanged(domainProfile, oldCode)) {

            throwIfReserved(domainProfile.getCode());
            throwIfExists(domainProfile);

            // Moves rights to the new code before the old profile is deleted. The deletion then
            // also removes access rights for the old code.
            this.rightService.changeProfileRights(oldCode, domainProfile.getCode());

            renameUnusedProfileOrThrow(domainProfile, oldCode);

        }

        // Reloads by the new code: after a rename this is the row just saved by
        // renameUnusedProfileOrThrow. Without a rename, a missing code raises
        // DomainProfileNotFoundException.
        var freshDomainProfile = this.profileDao
                .findById(domainProfile.getCode())
                .orElseThrow(() -> notFound(domainProfile.getCode()));

        // Gives the profile rights if it has none yet, for example a profile that exists but never
        // received rights.
        if (noAccessRights(domainProfile.getCode())) {
            this.rightService.addProfileRights(domainProfile.getCode());
        }

        updateExistingProfile(domainProfile, freshDomainProfile);

    }

    /**
     * Calls the public delete method directly, so it runs inside the current transaction. If the
     * old profile is used, it throws and the new profile is never saved.
     */
    private void renameUnusedProfileOrThrow(DomainProfile domainProfile, String oldCode) {
        deleteProfileIfNotUsedOrThrow(oldCode);
        this.profileDao.save(domainProfile);
    }

    private void updateExistingProfile(DomainProfile domainProfile, DomainProfile freshDomainProfile) {

        updateCodeAndDescription(domainProfile, freshDomainProfile);

        // Description is set by updateCodeAndDescription either way. The configuration is copied
        // only when this check reports a difference.
        if (isProfileConfigurationChanged(domainProfile, freshDomainProfile)) {
            updateProfileDetails(domainProfile, freshDomainProfile);
        }

        this.profileDao.save(freshDomainProfile);

    }

    private void updateCodeAndDescription(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        freshDomainProfile.setCode(domainProfile.getCode());
        freshDomainProfile.setDescription(domainProfile.getDescription());
    }

    private boolean isProfileConfigurationChanged(DomainProfile domainProfile, DomainProfile freshDomainProfile) {

        ProfileConfiguration profileConfiguration = domainProfile.getProfileConfiguration();
        ProfileConfiguration freshProfileConfiguration = freshDomainProfile.getProfileConfiguration();

        // Returns true if either side has no configuration. Example: both configurations are
        // present and all flags and the tag check agree except shouldFilterFlows (true vs false),
        // so the result is true.
        return profileConfiguration == null
                || freshProfileConfiguration == null
                || profileConfiguration.isAddTagAutomaticallyToNewFunctions() != freshProfileConfiguration.isAddTagAutomaticallyToNewFunctions()
                || profileConfiguration.isAddTagAutomaticallyToNewParameters() != freshProfileConfiguration.isAddTagAutomaticallyToNewParameters()
                || profileConfiguration.isAddTagAutomaticallyToNewFlows() != freshProfileConfiguration.isAddTagAutomaticallyToNewFlows()
                || profileConfiguration.isShouldFilterFunctions() != freshProfileConfiguration.isShouldFilterFunctions()
                || profileConfiguration.isShouldFilterParameters() != freshProfileConfiguration.isShouldFilterParameters()
                || profileConfiguration.isShouldFilterFlows() != freshProfileConfiguration.isShouldFilterFlows()
                || profileConfiguration.isNotEqualDefaultTag(freshProfileConfiguration.getDefaultTag());
    }

    @Transactional
    @Override
    public void updateProfileConfiguration(DomainProfileDto bean, String oldCode) {

        log.debug("updating profile configuration for existing DomainProfile: {} where previous code was: {}", bean, oldCode);

        DomainProfile domainProfile = this.profileConverter.toModel(bean);

        // With oldCode "A" and new code "B" this is true and a full update with rename runs first.
        // A null oldCode with a non-null code is also true, but codeChanged then treats it as no
        // rename.
        if (codeWasChanged(domainProfile, oldCode)) {
            updateExistingProfile(bean, oldCode);
        }

        // Loads by the new code, which after a rename is the row just saved. If nothing is found,
        // the configuration update is silently skipped.
        this.profileDao.findByCodeWithDetails(domainProfile.getCode())
                .ifPresent(foundProfile -> {
                    updateProfileDetails(domainProfile, foundProfile);
                    this.profileDao.save(foundProfile);
                });

        log.debug("DomainProfile: {} where previous code was: {} saved successfully", domainProfile, oldCode);

    }

    private void updateProfileDetails(DomainProfile domainProfile, DomainProfile existingProfile) {
        existingProfile.setDescription(domainProfile.getDescription());
        var config = domainProfile.getProfileConfiguration();
        // An incoming profile without configuration clears the stored configuration rather than
        // keeping the old one.
        if (config == null) {
            existingProfile.setProfileConfiguration(null);
            return;
        }

        updateExistingProfileConfiguration(existingProfile, config);
    }

    private void updateExistingProfileConfiguration(DomainProfile existingProfile, ProfileConfiguration profileConfiguration) {

        if (profileConfiguration == null) {
            existingProfile.setProfileConfiguration(null);
            return;
        }

        // Creates a configuration when the stored profile has none, so the values below are copied
        // in place onto the profile's own instance.
        if (existingProfile.getProfileConfiguration() == null) {
            existingProfile.setProfileConfiguration(new ProfileConfiguration());
        }

        fillProfileConfigurationInProfile(existingProfile, profileConfiguration);

    }

    private void fillProfileConfigurationInProfile(DomainProfile existingProfile, ProfileConfiguration profileConfiguration) {

        ProfileConfiguration existingProfileConfiguration = existingProfile.getProfileConfiguration();

        // Uses the stored profile's code, which by now already holds the new code after a rename.
        existingProfileConfiguration.setCode(existingProfile.getCode());

        existingProfileConfiguration.setDefaultTag(profileConfiguration.getDefaultTag());

        existingProfileConfiguration.setShouldFilterParameters(profileConfiguration.isShouldFilterParameters());
        existingProfileConfiguration.setShouldFilterFunctions(profileConfiguration.isShouldFilterFunctions());
        existingProfileConfiguration.setShouldFilterFlows(profileConfiguration.isShouldFilterFlows());

        existingProfileConfiguration.setAddTagAutomaticallyToNewParameters(profileConfiguration.isAddTagAutomaticallyToNewParameters());
        existingProfileConfiguration.setAddTagAutomaticallyToNewFunctions(profileConfiguration.isAddTagAutomaticallyToNewFunctions());
        existingProfileConfiguration.setAddTagAutomaticallyToNewFlows(profileConfiguration.isAddTagAutomaticallyToNewFlows());

        // Sets the back-reference so that the configuration points to the profile that owns it.
        existingProfileConfiguration.setProfile(existingProfile);

    }

    //############# Private Section Checkers ################################################

    private void throwIfDomainProfileIsNull(DomainProfile domainProfile, String oldCode) {
        if (domainProfile == null) {
            log.error("Save failed! DomainProfile is null , where previous code was: {}", oldCode);
            throw new DomainProfileIsNullException("Update failed");
        }
    }

    private boolean codeWasChanged(DomainProfile profile, String oldCode) {
        // Uses a null-safe comparison: two nulls count as equal, and a null against a non-null
        // value counts as changed.
        return !StringUtils.equals(profile.getCode(), oldCode);
    }

    private boolean noAccessRights(String code) {
        return !this.rightService.isRightsForProfile(code);
    }

    private boolean codeChanged(DomainProfile newBean, String oldCode) {
        // Example: oldCode "A" and new code "B" gives true. oldCode "A" and new code "A" gives
        // false. A null oldCode always gives false.
        return oldCode != null && !oldCode.equals(newBean.getCode());
    }

    private void deleteProfileIfNotUsed(DomainProfileDto profile) {
        throwIfUsed(profile);
        // Clears references to the profile in related objects before deleting the row. This runs
        // only after throwIfUsed has passed.
        this.profileUtils.clearProfileInAllRelatedObjects(profile.getCode());
        this.profileDao.deleteById(profile.getCode());
    }

    private DomainProfileNotFoundException notFound(String profileCode) {
        log.debug("DomainProfile {} not found, aborting process", profileCode);
        return new DomainProfileNotFoundException(profileCode);
    }

    private void throwIfReserved(String profileCode) {

        // equalsIgnoreCase returns false for a null code, so null is not treated as reserved here.
        if (RESERVED_PROFILE_CODE.equalsIgnoreCase(profileCode)) {
            log.debug("DomainProfile code {} is reserved, aborting process", profileCode);
            throw new DomainProfileCodeReservedException(String
                    .format("Profile code %s is reserved and cannot be used", profileCode));
        }
    }

    private void throwIfUsed(DomainProfileDto domainProfileDto) {
        if (domainProfileDto.isUsed()) {
            log.debug("DomainProfile {} is used, aborting", domainProfileDto.getCode());
            throw new UsedDomainProfileException(
                    String.format("DomainProfile %s is used, aborting", domainProfileDto.getCode())
            );
        }
    }

    private void throwIfExists(DomainProfile domainProfile) {

        // Checked against the target code. In a rename this is the new code, so renaming onto an
        // existing profile fails before any rights change.
        if (this.profileDao.existsById(domainProfile.getCode())) {
            log.debug("DomainProfile {} exists, aborting process", domainProfile);
            throw new DomainProfileExistsException(String
                    .format("DomainProfile %s exists, aborting process", domainProfile));
        }

    }

}
