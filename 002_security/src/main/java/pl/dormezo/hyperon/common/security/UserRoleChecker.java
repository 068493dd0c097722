/*
 * Static helpers that read the current Spring Security authentication, turn its principal into
 * MppUserDetails, and answer right checks against it. Every check goes through currentUser, so a
 * missing or anonymous authentication always yields false. A principal of an unexpected type
 * throws instead.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;

import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.hyperon.common.security.oauth2.HyperonOidcUserDetails;

/**
 * Helper class for Spring security related calls
 *
 */
public class UserRoleChecker {
    private static final Logger log = LoggerFactory.getLogger(UserRoleChecker.class);

    /**
     * Throws even when invoked reflectively, so the class is only ever used through its static
     * methods.
     */
    private UserRoleChecker() {
        throw new UnsupportedOperationException();
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * @param right right that current system user must have
     * @return if current system user has a right
     */
    public static boolean hasRight(SystemRights right) {
        return hasRight(right.name());
    }

    /**
     * @param right right that current system user must have
     * @return if current system user has a right
     */
    public static boolean hasRight(String right) {
        return currentUser()
            .map(details -> details.hasRight(right))
            .orElse(false);
    }

    /**
     * @param rightsList rights that current system user must have
     * @return if current system user has any of the rights
     */
    public static boolean hasAnyRights(List<SystemRights> rightsList) {
        // A null list gives false. An empty list also gives false, because anyMatch over no
        // elements is false.
        if (Objects.isNull(rightsList)) {
            return false;
        }

        return currentUser()
            .map(details -> hasAnyRights(rightsList, details))
            .orElse(false);
    }

    private static boolean hasAnyRights(List<SystemRights> rightsList, MppUserDetails details) {
        return rightsList.stream()
            .anyMatch(r -> details.hasRight(r.name()));
    }

    /**
     * @return if current system user has any param read right
     */
    public static boolean hasAnyParamReadRight() {
        return checkRightOnCurrentUser(MppUserDetails::canReadAnyParam);
    }

    /**
     * @return if current system user has any parameter write right
     */
    public static boolean hasAnyParamWriteRight() {
        return checkRightOnCurrentUser(MppUserDetails::hasAnyParamWriteRight);
    }

    /**
     * This is the common path for predicate-based checks: when there is no current user the result
     * is false, without calling the predicate.
     */
    private static boolean checkRightOnCurrentUser(Predicate<MppUserDetails> check) {
        return currentUser()
            .map(check::test)
            .orElse(false);
    }

    /**
     * @return optional current user - if authentication can be retrieved and is not anonymous
     */
    public static Optional<MppUserDetails> currentUser() {
        Authentication auth = getAuthentication();
        if (auth == null || auth instanceof AnonymousAuthenticationToken) {
            log.trace("Cannot authorize, authentication is {}.", auth == null ? "null" : auth.getClass().getName());
            return Optional.empty();
        }
        // An OAuth2 principal is cast to HyperonOidcUserDetails and unwrapped to its Hyperon
        // details. A principal of any other type under an OAuth2 token fails with
        // ClassCastException.
        final var principal = auth instanceof OAuth2AuthenticationToken
            ? ((HyperonOidcUserDetails)((OAuth2AuthenticationToken) auth).getPrincipal()).getHyperonUserDetails()
            : auth.getPrincipal();
        // A non-anonymous authentication whose principal is not MppUserDetails throws rather than
        // returning empty, so the hasRight methods can throw too.
        if (!(principal instanceof MppUserDetails)) {
            throw new IllegalStateException("Illegal authentication class: " + auth.getClass());
        }
        return Optional.of((MppUserDetails) principal);
    }

    public static boolean hasTagWriteRight(final String tagName) {
        // The right name is the enum constant's name followed by the tag, so tag "X" gives
        // "PAR_W_CAT_X".
        return hasRight(SystemRights.PAR_W_CAT_.name() + tagName);
    }

}
