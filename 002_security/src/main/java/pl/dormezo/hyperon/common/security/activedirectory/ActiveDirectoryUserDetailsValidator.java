/*
 * Rules that gate logins and saves of directory-built users. validateUser throws a distinct
 * exception for a login or email held by another record or for a blank first or last name, and
 * otherwise returns true. isValidToUpdate decides whether a stored record is overwritten from the
 * directory. validateUserDetailsHolder rejects any account flagged expired, locked,
 * credentials-expired or disabled.
 */
package pl.dormezo.hyperon.common.security.activedirectory;

import static pl.dormezo.hyperon.common.utils.Messages.message;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.UserDetailsAdditionalHolder;
import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueLoginException;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

@Component
public class ActiveDirectoryUserDetailsValidator {

  private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryUserDetailsValidator.class);

  private final UserManagementService userService;

  public ActiveDirectoryUserDetailsValidator(UserManagementService userService) {
    this.userService = userService;
  }

  /**
   * Checks run in the order login, email, names; the first failure throws, so the method only ever
   * returns true.
   */
  boolean validateUser(SystemUser systemUser) {
    if (isLoginUsed(systemUser)) {
      throw new NotUniqueLoginException(message("authentication.accessDenied.not.unique.login"));
    } else if (isEmailUsed(systemUser)) {
      throw new NotUniqueEmailException(message("authentication.accessDenied.not.unique.email"));
    } else if (isFirstOrLastNameBlank(systemUser)) {
      throw new EmptyFirstOrLastNameException(message("authentication.accessDenied.empty.first.or.last.name"));
    }
    return true;
  }

  private boolean isLoginUsed(SystemUser systemUser) {
    // The record itself is not counted as a clash, because ids are compared.
    SystemUser existingUser = userService.getUserByLogin(systemUser.getLogin());
    return isOtherUser(systemUser, existingUser);
  }

  private boolean isEmailUsed(SystemUser systemUser) {
    // A null or blank email skips the lookup, so any number of users may have no email.
    if (StringUtils.isNotBlank(systemUser.getEmail())) {
      SystemUser existingUser = userService.getUserByEmail(systemUser.getEmail());
      return isOtherUser(systemUser, existingUser);
    } else {
      return false;
    }
  }

  private boolean isOtherUser(SystemUser systemUser, SystemUser existingUser) {
    // True only when a stored record exists and carries a different id from the candidate.
    return existingUser != null && existingUser.getId() != systemUser.getId();
  }

  private boolean isFirstOrLastNameBlank(SystemUser systemUser) {
    return StringUtils.isBlank(systemUser.getFirstName()) || StringUtils.isBlank((systemUser.getLastName()));
  }

  /**
   * A local account that is not externally managed always returns true, even when its data
   * matches, so the directory takes it over; otherwise true only if names, email or role codes
   * differ.
   */
  boolean isValidToUpdate(SystemUser localUser, SystemUser adUser) {
    if (!localUser.isExternallyManaged()) {
      log.warn("Local account with login {} is being taken over by Active Directory.", localUser.getLogin());
    }
    return !localUser.isExternallyManaged() || hasUserDataChanged(localUser, adUser);
  }

  boolean hasUserDataChanged(SystemUser localUser, SystemUser adUser) {
    return !isUserDataEqual(localUser, adUser);
  }

  private boolean isUserDataEqual(SystemUser u1, SystemUser u2) {
    return eq(u1.getFirstName(), u2.getFirstName()) && eq(u1.getLastName(), u2.getLastName()) && eq(u1.getEmail(), u2.getEmail())
        && Objects.equals(u1.getRoleCodes(), u2.getRoleCodes());
  }

  private boolean eq(String s1, String s2) {
    // Null and empty strings count as equal, e.g. a null last name against "" is no change.
    return Objects.equals(StringUtils.defaultString(s1), StringUtils.defaultString(s2));
  }

  void validateUserDetailsHolder(UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
    if (!userDetailsAdditionalHolder.isAccountNonExpired() || !userDetailsAdditionalHolder.isAccountNonLocked() || !userDetailsAdditionalHolder
        .isCredentialsNonExpired() || !userDetailsAdditionalHolder.isEnabled()) {
      throw new BadCredentialsException("authentication.accessDenied.user.is.inactive");
    }
  }
}
