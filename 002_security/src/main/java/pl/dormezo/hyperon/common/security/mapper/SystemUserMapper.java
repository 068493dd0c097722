package pl.dormezo.hyperon.common.security.mapper;

import java.util.List;

import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Maps a user without its roles and preferences.
 */
public interface SystemUserMapper {

    SystemUser toDto(SystemUserJPA model);

    SystemUserJPA toModel(SystemUser dto);

    List<SystemUserJPA> toModel(List<SystemUser> dto);
}
