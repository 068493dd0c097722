/*
 * Declares the user, password, role, preference and reset-token operations the security code
 * calls. Lookups come in two styles: some return null for no match and some return Optional.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;
import java.util.Optional;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordMailType;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Users, their passwords, roles and preferences, and reset-password tokens.
 */
public interface UserManagementService {

    List<SystemUser> getUsers();

    /**
     * MppUserDetailsService and SystemUserValidator treat null from this lookup as no user with
     * that login.
     */
    SystemUser getUserByLogin(String login);

    Optional<SystemUser> getUserByLoginWithIgnoreCase(String login);

    /**
     * SystemUserValidator treats null as no user with this e-mail.
     */
    SystemUser getUserByEmail(String email);

    Optional<SystemUser> getUserByLoginCommonData(String login);

    String passwordEncode(String plainText);

    /**
     * Takes the plain text and the whole user; the caller does not pass a stored hash.
     */
    boolean isPasswordMatching(String plainText, SystemUser user);

    void add(SystemUser dto, boolean encodePassword);

    void update(SystemUser dto);

    void modify(SystemUser dto);

    SystemUser getUser(Integer id);

    void changePassword(Integer userId, String newPassword, boolean encode, PasswordStatus passwordStatus);

    void addOrUpdateResetPasswordToken(String userEmail, ResetPasswordMailType mailType);

    String addActiveResetPasswordToken(String userEmail);

    ResetPasswordToken getPasswordTokenByEmail(String email);

    SystemUser getUserByPasswordToken(String token);

    void persistPasswordToken(ResetPasswordToken token);

    /**
     * Both role methods take a list of users and one role, so one call changes the role for many
     * users.
     */
    void removeRoleFromUsers(List<SystemUser> users, SystemRole role);

    void addRoleToUsers(List<SystemUser> users, SystemRole role);

    List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status);

    SystemUser modifyOrCreateSystemUserPreference(String login, String userPreference, String value);

    SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String userPreference, String value);

    void importUser(SystemUser newUser);

    List<String> getUsersToFilter();

    SystemUser removeSystemUserPreference(String username, String propertyKey, String value);

    UserCacheEntry getUserCacheEntry(String login);
}
