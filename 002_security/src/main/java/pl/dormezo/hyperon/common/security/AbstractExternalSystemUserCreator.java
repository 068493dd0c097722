/*
 * Creates or refreshes a local SystemUser from identity data of type T that an external source
 * supplies. An existing user is looked up by login, ignoring case; if none is found a new ACTIVE
 * user is created. Subclasses supply the name, email and roles, and say whether roles come from
 * outside; setUserFields copies these onto the user, marks it externally managed, validates it,
 * and replaces roles only for external role origin. An update is saved only when the account was
 * local before or a tracked field or role code changed.
 */
package pl.dormezo.hyperon.common.security;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.RequiredArgsConstructor;
import pl.dormezo.hyperon.common.security.activedirectory.exception.InactiveUserException;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.utils.Messages;

@RequiredArgsConstructor
public abstract class AbstractExternalSystemUserCreator<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractExternalSystemUserCreator.class);

    private final SystemUserValidator systemUserValidator;
    private final UserManagementService userManagementService;
    private final SystemRoleManagementService systemRoleManagementService;

    /**
     * The lookup ignores case, but setUserFields writes the given login onto the user, so an
     * existing "JDoe" matched by "jdoe" is stored as "jdoe" once it is saved.
     */
    public SystemUser createOrUpdate(String login, T userInfoObj) {
        return this.userManagementService.getUserByLoginWithIgnoreCase(login)
                .map(u -> this.update(login, u, userInfoObj))
                .orElseGet(() -> this.create(login, userInfoObj));
    }

    /**
     * The list of role names assigned to a user retrieved from a source (e.g. from some AD/LDAP or external application database).
     *
     * @param userInfo a object which array of {@link java.lang.String} with role names will be returned
     */
    protected abstract String[] getRoles(T userInfo);

    protected abstract String getFirstName(T userInfo);

    protected abstract String getLastName(T userInfo);

    protected abstract String getEmail(T userInfo);

    /**
     * Determine if roles set for a user comes from an external system or should be set/modified in a local database.
     *
     * @return {@code true} if the roles are managed in an external system and will be set/replaced while authentication
     * for a user in a systemStudio database, {@code false} if the roles are local and preserved while authentication.
     */
    protected abstract boolean isExternalRolesOrigin();

    /**
     * Status is set after setUserFields, so a validation failure throws before anything is added.
     */
    private SystemUser create(String login, T userInfo) {
        log.info("Creating new external user in Oblevik Studio with login {}.", login);
        SystemUser systemUser = new SystemUser();
        this.setUserFields(login, systemUser, userInfo);
        systemUser.setStatus(UserStatus.ACTIVE);
        this.userManagementService.add(systemUser, false);
        return systemUser;
    }

    private SystemUser update(String login, SystemUser systemUser, T userInfo) {
        log.debug("Updating external systemUser {}. Login {}.", systemUser.getLogin(), login);
        // The check runs before any field is touched, so an inactive account is rejected
        // unchanged.
        if (systemUser.getStatus() != UserStatus.ACTIVE) {
            throw new InactiveUserException(Messages.message(
                    "authentication.accessDenied.account.not.active",
                    systemUser.getStatus()));
        }
        // This is read before setUserFields sets externallyManaged to true; read afterwards it
        // would always be false.
        boolean wasLocallyManaged = !systemUser.isExternallyManaged();
        if (wasLocallyManaged) {
            log.warn("Local account with login {} is being taken over by an external identity provider.", login);
        }
        var previousFirstName = systemUser.getFirstName();
        var previousLastName = systemUser.getLastName();
        var previousEmail = systemUser.getEmail();
        // The role codes are copied so the baseline stays fixed while setRoles clears and refills
        // the roles.
        var previousRoleCodes = new HashSet<>(systemUser.getRoleCodes());

        this.setUserFields(login, systemUser, userInfo);

        // The takeover of a local account forces a save, because hasUserDataChanged does not
        // compare the externallyManaged flag.
        if (wasLocallyManaged || hasUserDataChanged(previousFirstName, previousLastName, previousEmail, previousRoleCodes, systemUser)) {
            this.userManagementService.modify(systemUser);
        }

        return systemUser;
    }

    /**
     * Comparisons are null-safe, and roles are compared as sets, so roles reported as {A, B} and
     * then {B, A} count as no change.
     */
    private boolean hasUserDataChanged(String previousFirstName, String previousLastName, String previousEmail, Set<String> previousRoleCodes, SystemUser updated) {
        return !Objects.equals(previousFirstName, updated.getFirstName())
                || !Objects.equals(previousLastName, updated.getLastName())
                || !Objects.equals(previousEmail, updated.getEmail())
                || !Objects.equals(previousRoleCodes, updated.getRoleCodes());
    }

    /**
     * The fields are mutated before validation, so if the validator throws during an update, the
     * in-memory user already holds the new values but is not saved.
     */
    private void setUserFields(String login, SystemUser systemUser, T userInfo) {
        systemUser.setExternallyManaged(true);
        systemUser.setLogin(login);
        systemUser.setFirstName(getFirstName(userInfo));
        systemUser.setLastName(getLastName(userInfo));
        systemUser.setEmail(getEmail(userInfo));

        this.systemUserValidator.validate(systemUser);

        // When roles are local, existing roles are kept as they are and a newly created user gets
        // none.
        if (isExternalRolesOrigin()) {
            this.setRoles(systemUser, userInfo);
        }
    }

    private void setRoles(SystemUser systemUser, T userInfo) {
        log.debug("Clearing all roles for systemUser {}.", systemUser.getLogin());
        // Roles are cleared before the empty check, so a null or empty role array from the source
        // leaves the user with no roles.
        systemUser.getRoles().clear();
        String[] roles = this.getRoles(userInfo);
        if (ArrayUtils.isEmpty(roles)) {
            log.debug("No roles sent from external authentication provider for systemUser {}.", systemUser.getLogin());
            return;
        }
        for (String role : roles) {
            this.setRole(systemUser, role);
        }
    }

    private void setRole(SystemUser systemUser, String role) {
        log.debug("Trying to set role {} for systemUser {}.", role, systemUser.getLogin());
        // Codes that match no role are skipped, so ["ADMIN", "X"] with an unknown "X" assigns only
        // ADMIN.
        SystemRole systemRole = this.systemRoleManagementService.getRoleByCode(role);
        if (Objects.isNull(systemRole)) {
            log.debug("Role {} not found in Oblevik Studio.", role);
            return;
        }
        log.debug("Role {} found in Oblevik Studio, setting for systemUser {}.", role, systemUser.getLogin());
        systemUser.addRole(systemRole);
    }
}
