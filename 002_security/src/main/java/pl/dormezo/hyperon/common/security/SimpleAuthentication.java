/*
 * Wraps loaded UserDetails as a token that is authenticated from construction, takes its
 * authorities once from the details, and uses the details as the principal.
 */
package pl.dormezo.hyperon.common.security;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * An authenticated user whose password was not checked here.
 */
public class SimpleAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final UserDetails userDetails;

    public SimpleAuthentication(UserDetails userDetails) {
        super(userDetails.getAuthorities());
        this.userDetails = userDetails;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        // No credentials are kept; the token holds only the details.
        return null;
    }

    @Override
    public Object getPrincipal() {
        return userDetails;
    }
}
