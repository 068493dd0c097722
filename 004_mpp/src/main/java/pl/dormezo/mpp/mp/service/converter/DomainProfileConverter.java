/*
 * Converts domain profiles between entity and DTO, building or reading the one-to-one
 * configuration along with the profile. toModel returns new objects that no persistence context
 * manages yet, and toDto always sets the used flag to false.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.ProfileConfiguration;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.domain.ProfileConfigurationDto;

/**
 * Converts domain profiles between entity and DTO, with their configuration.
 */
public class DomainProfileConverter {

    public DomainProfile toModel(DomainProfileDto dto) {
        if (dto == null) {
            return null;
        }
        DomainProfile profile = new DomainProfile();
        profile.setCode(dto.getCode());
        profile.setDescription(dto.getDescription());
        // A DTO without a configuration leaves the profile's configuration null. DomainProfile's
        // orphan removal turns that into deleting the stored configuration when the profile is
        // saved.
        ProfileConfigurationDto c = dto.getProfileConfiguration();
        if (c != null) {
            ProfileConfiguration config = new ProfileConfiguration();
            // The configuration's key comes from this code, because its profile join column is
            // neither inserted nor updated. setProfile only links the two objects in memory.
            config.setCode(dto.getCode());
            config.setProfile(profile);
            config.setDefaultTag(c.getDefaultTag());
            config.setAddTagAutomaticallyToNewParameters(c.isAddTagAutomaticallyToNewParameters());
            config.setAddTagAutomaticallyToNewFunctions(c.isAddTagAutomaticallyToNewFunctions());
            config.setAddTagAutomaticallyToNewFlows(c.isAddTagAutomaticallyToNewFlows());
            config.setShouldFilterParameters(c.isShouldFilterParameters());
            config.setShouldFilterFunctions(c.isShouldFilterFunctions());
            config.setShouldFilterFlows(c.isShouldFilterFlows());
            profile.setProfileConfiguration(config);
        }
        return profile;
    }

    /**
     * The DTO's used flag stays false: the entity does not know what belongs to the profile.
     */
    public DomainProfileDto toDto(DomainProfile profile) {
        ProfileConfiguration c = profile.getProfileConfiguration();
        // Arguments go by position in ProfileConfigurationDto's field order, with the tag first
        // and the three filter flags last.
        ProfileConfigurationDto config = c == null ? null : new ProfileConfigurationDto(c.getDefaultTag(),
                c.isAddTagAutomaticallyToNewParameters(), c.isAddTagAutomaticallyToNewFunctions(), c.isAddTagAutomaticallyToNewFlows(),
                c.isShouldFilterParameters(), c.isShouldFilterFunctions(), c.isShouldFilterFlows());
        return new DomainProfileDto(profile.getCode(), profile.getDescription(), false, config);
    }
}
