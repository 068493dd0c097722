package pl.dormezo.hyperon.common.security;

/**
 * Keeps the access rights of domain profiles in step with the profiles. A profile's read right is
 * {@code PRF_R_<CODE>} (code upper-cased); {@code PRF_R_ALL} grants read access to every profile.
 */
public interface SystemRightService {

    /**
     * Creates the access rights of a profile.
     */
    void addProfileRights(String profileCode);

    /**
     * Deletes the access rights of a profile and takes them from every role.
     */
    void deleteProfileAccessRights(String profileCode);

    /**
     * Moves the access rights of a profile, with the roles that hold them, to its new code.
     */
    void changeProfileRights(String oldCode, String newCode);

    /**
     * @return whether the access rights of the profile exist
     */
    boolean isRightsForProfile(String profileCode);
}
