package pl.dormezo.hyperon.common.security;

import java.io.Serializable;

import lombok.Value;

/**
 * The account flags of a user as another source (e.g. Active Directory) reports them.
 */
@Value
public class UserDetailsAdditionalHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    boolean accountNonExpired;
    boolean accountNonLocked;
    boolean credentialsNonExpired;
    boolean enabled;
}
