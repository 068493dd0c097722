package pl.dormezo.hyperon.common.security.domain;

/**
 * Life of a reset-password token: NEW waits for its mail, ACTIVE can be used, CLOSED is spent.
 */
public enum ResetPasswordStatus {
    NEW,
    ACTIVE,
    CLOSED
}
