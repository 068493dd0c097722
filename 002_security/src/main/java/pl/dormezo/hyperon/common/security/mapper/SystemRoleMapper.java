/*
 * Converts roles between entity and DTO; the implementing class copies the rights set.
 */
package pl.dormezo.hyperon.common.security.mapper;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRole;

/**
 * Maps a role with its rights.
 */
public interface SystemRoleMapper {

    SystemRole toDto(SystemRoleJPA model);

    SystemRoleJPA toModel(SystemRole dto);
}
