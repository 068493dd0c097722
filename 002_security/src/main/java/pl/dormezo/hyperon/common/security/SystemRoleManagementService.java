package pl.dormezo.hyperon.common.security;

import pl.dormezo.hyperon.common.security.dto.SystemRole;

/**
 * Reads roles.
 */
public interface SystemRoleManagementService {

    /**
     * @return the role with its id and rights, or null for an unknown code
     */
    SystemRole getRoleByCode(String code);
}
