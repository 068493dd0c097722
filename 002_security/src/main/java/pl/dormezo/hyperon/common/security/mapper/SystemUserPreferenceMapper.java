/*
 * Converts a user preference between entity and DTO; the link to the user is not part of the DTO.
 */
package pl.dormezo.hyperon.common.security.mapper;

import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;

/**
 * Maps a user preference.
 */
public interface SystemUserPreferenceMapper {

    SystemUserPreference toDto(SystemUserPreferenceJPA model);

    SystemUserPreferenceJPA toModel(SystemUserPreference dto);
}
