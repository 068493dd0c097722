package pl.dormezo.hyperon.common.security;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;
import pl.dormezo.hyperon.common.security.mapper.SystemRoleMapper;
import pl.dormezo.hyperon.common.security.mapper.SystemUserFullMapper;
import pl.dormezo.hyperon.common.security.mapper.SystemUserMapper;

/**
 * The mappings user management needs, in one place.
 */
@Component
@RequiredArgsConstructor
public class UserManagementMappers {

    private final SystemUserFullMapper fullUserMapper;
    private final SystemUserMapper simpleUserMapper;
    private final SystemRoleMapper roleMapper;

    public SystemUser fullUserToDto(SystemUserJPA model) {
        return fullUserMapper.toDto(model);
    }

    public SystemUserJPA fullUserToModel(SystemUser dto) {
        return fullUserMapper.toModel(dto);
    }

    /**
     * @return the user without roles and preferences
     */
    public SystemUser simpleUserToDto(SystemUserJPA model) {
        return simpleUserMapper.toDto(model);
    }

    /**
     * @return a reference to the stored role: its id and code only
     */
    public SystemRoleJPA simpleRoleToModel(SystemRole dto) {
        SystemRoleJPA role = new SystemRoleJPA();
        role.setId(dto.getId());
        role.setCode(dto.getCode());
        return role;
    }

    /**
     * @return the role with its rights
     */
    public SystemRoleJPA complexRoleToModel(SystemRole dto) {
        return roleMapper.toModel(dto);
    }

    /**
     * @return a new preference row with the key and value only
     */
    public SystemUserPreferenceJPA simplePreferenceToModel(SystemUserPreference dto) {
        SystemUserPreferenceJPA pref = new SystemUserPreferenceJPA();
        pref.setKey(dto.getKey());
        pref.setValue(dto.getValue());
        return pref;
    }
}
