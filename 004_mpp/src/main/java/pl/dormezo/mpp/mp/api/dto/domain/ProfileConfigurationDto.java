/*
 * Carries a profile configuration's seven settings, without the profile key, between the entity
 * and callers.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The configuration of a domain profile, see {@link pl.dormezo.mpp.domain.ProfileConfiguration}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProfileConfigurationDto {

    /**
     * DomainProfileConverter.toDto passes these by position to the all-arguments constructor, so
     * reordering the fields silently swaps settings.
     */
    private String defaultTag;
    private boolean addTagAutomaticallyToNewParameters;
    private boolean addTagAutomaticallyToNewFunctions;
    private boolean addTagAutomaticallyToNewFlows;
    private boolean shouldFilterParameters;
    private boolean shouldFilterFunctions;
    private boolean shouldFilterFlows;
}
