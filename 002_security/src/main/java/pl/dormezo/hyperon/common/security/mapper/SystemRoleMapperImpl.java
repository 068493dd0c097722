/*
 * Hand-written Spring component that copies role fields one to one in both directions and returns
 * null for null input.
 */
package pl.dormezo.hyperon.common.security.mapper;

import java.util.HashSet;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRole;

@Component
public class SystemRoleMapperImpl implements SystemRoleMapper {

    @Override
    public SystemRole toDto(SystemRoleJPA model) {
        if (model == null) {
            return null;
        }
        SystemRole role = new SystemRole();
        role.setId(model.getId());
        role.setCode(model.getCode());
        role.setName(model.getName());
        // A fresh set keeps later edits on one side from reaching the other, and a null rights set
        // throws NullPointerException here.
        role.setRights(new HashSet<>(model.getRights()));
        return role;
    }

    @Override
    public SystemRoleJPA toModel(SystemRole dto) {
        if (dto == null) {
            return null;
        }
        SystemRoleJPA role = new SystemRoleJPA();
        // The id is carried over, so the entity stands for the stored role with that id.
        role.setId(dto.getId());
        role.setCode(dto.getCode());
        role.setName(dto.getName());
        role.setRights(new HashSet<>(dto.getRights()));
        return role;
    }
}
