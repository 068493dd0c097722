/*
 * Reads a role by code through SystemRoleDao and turns it into a SystemRole with SystemRoleMapper.
 */
package pl.dormezo.hyperon.common.security;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.mapper.SystemRoleMapper;

@Service
@RequiredArgsConstructor
public class SystemRoleManagementServiceImpl implements SystemRoleManagementService {

    private final SystemRoleDao dao;
    private final SystemRoleMapper mapper;

    @Override
    @Transactional(readOnly = true)
    public SystemRole getRoleByCode(String code) {
        // Lookup and mapping share one read-only transaction, so the mapper reads the role while
        // it is still managed.
        return mapper.toDto(dao.findByCode(code));
    }
}
