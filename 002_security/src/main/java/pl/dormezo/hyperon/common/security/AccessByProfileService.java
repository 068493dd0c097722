package pl.dormezo.hyperon.common.security;

/**
 * Access of the current user to domain profiles.
 */
public interface AccessByProfileService {

    /**
     * @return true when the current user may not read the profile: it holds neither the profile's
     * read right nor PRF_R_ALL, or nobody is logged in
     */
    boolean isNoReadRight(String profileCode);
}
