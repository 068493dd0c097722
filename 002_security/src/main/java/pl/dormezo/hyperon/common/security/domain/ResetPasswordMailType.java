package pl.dormezo.hyperon.common.security.domain;

/**
 * Kind of mail a reset-password token is sent with.
 */
public enum ResetPasswordMailType {
    RESET_PASSWORD,
    NEW_ACCOUNT
}
