package pl.dormezo.hyperon.common.security;

import jakarta.persistence.EntityManager;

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
    private final EntityManager entityManager;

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
     * @return a reference to the stored role, by its id, so the user read in the same transaction sees its rights
     */
    public SystemRoleJPA simpleRoleToModel(SystemRole dto) {
        return entityManager.getReference(SystemRoleJPA.class, dto.getId());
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
