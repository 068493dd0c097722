package pl.dormezo.hyperon.common.security.domain;

/**
 * State of a user's password: SET once a password has been given, TO_CHANGE when the user must
 * replace it.
 */
public enum PasswordStatus {
    SET,
    TO_CHANGE
}
