/*
 * Validation runs login, then e-mail, then names, and stops at the first failure. Each failure
 * throws an AuthenticationException subtype whose text comes from Messages.message with a fixed
 * key.
 */
package pl.dormezo.hyperon.common.security;

import static pl.dormezo.hyperon.common.utils.Messages.message;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueLoginException;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Checks a user coming from an external system before it is stored: its login and e-mail must not
 * belong to another user, and it must have a first and a last name.
 */
@Component
@RequiredArgsConstructor
public class SystemUserValidator {

    private final UserManagementService userService;

    public void validate(SystemUser user) {
        // A stored user with the same id is the user itself, so revalidating passes: for user id 7
        // with login "jdoe", a stored jdoe with id 7 passes and one with id 3 throws.
        if (isOtherUser(user, userService.getUserByLogin(user.getLogin()))) {
            throw new NotUniqueLoginException(message("authentication.accessDenied.not.unique.login"));
        }
        // A blank e-mail is not looked up, so any number of users may have none.
        if (StringUtils.isNotBlank(user.getEmail()) && isOtherUser(user, userService.getUserByEmail(user.getEmail()))) {
            throw new NotUniqueEmailException(message("authentication.accessDenied.not.unique.email"));
        }
        if (StringUtils.isBlank(user.getFirstName()) || StringUtils.isBlank(user.getLastName())) {
            throw new EmptyFirstOrLastNameException(message("authentication.accessDenied.empty.first.or.last.name"));
        }
    }

    private boolean isOtherUser(SystemUser user, SystemUser existing) {
        // Objects.equals treats two null ids as the same user.
        return existing != null && !Objects.equals(existing.getId(), user.getId());
    }
}
