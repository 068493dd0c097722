package pl.dormezo.hyperon.common.utils;

import pl.dormezo.hyperon.common.security.MppUserDetails;
import pl.dormezo.hyperon.common.security.UserRoleChecker;

/**
 * The current user.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * @return the stored login of the current user, or null when nobody is logged in
     */
    public static String getCurrentUserName() {
        return UserRoleChecker.currentUser().map(MppUserDetails::getUsername).orElse(null);
    }
}
