/*
 * Maps an Active Directory login onto a stored system user and returns details combining that
 * user, its cache entry and the directory account flags. mapUserFromContext first rejects accounts
 * the directory reports as expired, locked or disabled, then lowercases the login and looks it up.
 * A missing user is built from the directory attributes (names, mail, memberOf groups) and stored.
 * An existing user must be ACTIVE and is rewritten from the directory only when the validator
 * allows it, after which its cache entry is dropped. Saves are guarded by the validator's
 * uniqueness and name checks, which throw to abort the login, and the whole mapping runs in one
 * transaction.
 */
package pl.dormezo.hyperon.common.security.activedirectory;

import static pl.dormezo.hyperon.common.utils.Messages.message;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.MppUserDetails;
import pl.dormezo.hyperon.common.security.SystemRoleManagementService;
import pl.dormezo.hyperon.common.security.UserDetailsAdditionalHolder;
import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.activedirectory.exception.InactiveUserException;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

public class ActiveDirectoryUserDetailsMapper extends LdapUserDetailsMapper {

  private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryUserDetailsMapper.class);
  /**
   * Start index 3 skips the three-character "CN=" prefix of a memberOf group DN.
   */
  private static final int INDEX_OF_ROLE_FIRST_CHAR = 3;
  private static final char COMMA_CHAR = ',';
  /**
   * Suffix appended to the login when the directory supplies no mail value.
   */
  private static final String DEFAULT_EMAIL_REPRESENTATION = "@local.com";
  private static final String FIRST_NAME_ATTRIBUTE_FROM_AD = "givenName";
  private static final String LAST_NAME_ATTRIBUTE_FROM_AD = "sn";
  private static final String EMAIL_ATTRIBUTE_FROM_AD = "mail";
  private static final String ROLES_ATTRIBUTE_FROM_AD = "memberOf";

  private final UsersCacheManager userCache;
  private final UserManagementService userService;
  private final SystemRoleManagementService roleService;
  private final ActiveDirectoryUserDetailsValidator activeDirectoryUserDetailsValidator;

  public ActiveDirectoryUserDetailsMapper(UserManagementService userService, SystemRoleManagementService roleService, UsersCacheManager userCache,
      ActiveDirectoryUserDetailsValidator activeDirectoryUserDetailsValidator) {
    this.userCache = userCache;
    this.userService = userService;
    this.roleService = roleService;
    this.activeDirectoryUserDetailsValidator = activeDirectoryUserDetailsValidator;
  }

  @Override
  @Transactional
  public MppUserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
    // The superclass builds standard details from the directory entry; only its four account flags
    // are kept, and the validator throws BadCredentialsException if any is false, before any
    // database lookup.
    UserDetails details = super.mapUserFromContext(ctx, username, authorities);
    UserDetailsAdditionalHolder userDetailsAdditionalHolder = createUserDetailsAdditionalHolder(details);
    activeDirectoryUserDetailsValidator.validateUserDetailsHolder(userDetailsAdditionalHolder);
    // The login is lowercased so the database lookup, the cache key and the stored login all use
    // one form.
    String login = details.getUsername().toLowerCase();
    SystemUser user = getUser(ctx, login);
    // The cache is read only after getUser, which may have invalidated this login's entry during
    // an update.
    return MppUserDetails.createMppUserDetailsWithAdditionalDetails(user, userCache.getUserCacheEntry(login), userDetailsAdditionalHolder);
  }


  private UserDetailsAdditionalHolder createUserDetailsAdditionalHolder(UserDetails details) {
    return new UserDetailsAdditionalHolder(details.isAccountNonExpired(), details.isAccountNonLocked(), details.isCredentialsNonExpired(), details.isEnabled());
  }

  private SystemUser getUser(DirContextOperations ctx, String login) {
    Optional<SystemUser> user = userService.getUserByLoginWithIgnoreCase(login);
    // An existing record, matched ignoring case, is checked and possibly refreshed; otherwise a
    // new record is built from the directory and stored.
    return user.map(systemUser -> updateExistingSystemUser(ctx, systemUser, login)).orElseGet(() -> createNewSystemUser(ctx, login));
  }

  private SystemUser createNewSystemUser(DirContextOperations ctx, String login) {
    SystemUser tempUser = createUser(ctx, login);
    addUserToDB(tempUser);
    return tempUser;
  }

  private SystemUser updateExistingSystemUser(DirContextOperations ctx, SystemUser user, String login) {
    // Only ACTIVE accounts may continue; NEW_UNACTIVATED, SUSPENDED or CLOSED raise
    // InactiveUserException carrying the status caption.
    if (user.getStatus() != UserStatus.ACTIVE) {
      throw new InactiveUserException(message("authentication.accessDenied.account.not.active", user.getStatus()));
    } else {
      // Builds a fresh record from the directory attributes to compare with the stored one.
      SystemUser tempUser = createUser(ctx, login);
      if (activeDirectoryUserDetailsValidator.isValidToUpdate(user, tempUser)) {
        // Id, creation date and status come from the stored record, while names, email and roles
        // come from the directory.
        tempUser.setId(user.getId());
        tempUser.setCreateDate(user.getCreateDate());
        tempUser.setStatus(user.getStatus());
        log.info("AD user data has changed and will be updated");
        log.info("prev: {}", user.print());
        log.info("next: {}", tempUser.print());
        modifyUser(tempUser);
        user = tempUser;
        // Drops the cached entry for this login so later reads reflect the updated record.
        userCache.invalidate(login);
      }
      // When nothing changed, the stored record is returned as is and nothing is written.
      return user;
    }
  }

  private void addUserToDB(SystemUser systemUser) {
    // validateUser either returns true or throws, so a conflict aborts the login rather than
    // silently skipping the save.
    if (activeDirectoryUserDetailsValidator.validateUser(systemUser)) {
      userService.add(systemUser, false);
    }
  }

  private void modifyUser(SystemUser systemUser) {
    if (activeDirectoryUserDetailsValidator.validateUser(systemUser)) {
      userService.update(systemUser);
    }
  }

  private SystemUser createUser(DirContextOperations ctx, String login) {
    SystemUser user = createUserDto(ctx, login);
    return getUserWithAssignedRoles(user, ctx);
  }

  private SystemUser createUserDto(DirContextOperations contextOperations, String login) {
    SystemUser user = new SystemUser();
    user.setLogin(login);
    user.setFirstName(contextOperations.getStringAttribute(FIRST_NAME_ATTRIBUTE_FROM_AD));
    user.setLastName(contextOperations.getStringAttribute(LAST_NAME_ATTRIBUTE_FROM_AD));
    user.setEmail(getEmail(contextOperations, login));
    // Records built here are always marked externally managed, ACTIVE and with password status
    // SET.
    user.setExternallyManaged(true);
    user.setStatus(UserStatus.ACTIVE);
    user.setPasswordStatus(PasswordStatus.SET);
    return user;
  }

  private String getEmail(DirContextOperations contextOperations, String login) {
    String emailFromCtx = contextOperations.getStringAttribute(EMAIL_ATTRIBUTE_FROM_AD);
    return StringUtils.isBlank(emailFromCtx) ? generateDefaultEmail(login) : emailFromCtx;
  }

  private String generateDefaultEmail(String login) {
    return login + DEFAULT_EMAIL_REPRESENTATION;
  }


  private SystemUser getUserWithAssignedRoles(SystemUser user, DirContextOperations ctx) {
    String[] rolesAttributes = ctx.getStringAttributes(ROLES_ATTRIBUTE_FROM_AD);
    // A missing memberOf attribute yields null and leaves the user with no roles.
    if (rolesAttributes != null) {
      for (String roleAttribute : rolesAttributes) {
        addRoleToUser(user, roleAttribute);
      }
    }
    return user;
  }

  private void addRoleToUser(SystemUser user, String roleAttribute) {
    String role = getRoleNameFromADAttribute(roleAttribute);
    SystemRole systemRole = roleService.getRoleByCode(role);
    // Groups whose name matches no role code are ignored, so only groups that exist as system
    // roles become roles.
    if (Objects.nonNull(systemRole)) {
      user.addRole(systemRole);
    }
  }

  // takes the value of the first "CN=" component of the group's DN
  private String getRoleNameFromADAttribute(String role) {
    // For example "CN=Admins,OU=Groups,DC=corp" gives substring(3, 9), which is "Admins".
    return role.substring(INDEX_OF_ROLE_FIRST_CHAR, role.indexOf(COMMA_CHAR));
  }

}
