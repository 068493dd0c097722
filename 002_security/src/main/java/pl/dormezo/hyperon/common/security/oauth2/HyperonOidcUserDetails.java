/*
 * OpenID Connect principal that keeps Spring's ID token, user info and authorities, and adds the
 * matching local user details, read through the Lombok getter getHyperonUserDetails.
 */
package pl.dormezo.hyperon.common.security.oauth2;

import java.util.Collection;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

import pl.dormezo.hyperon.common.security.MppUserDetails;

/**
 * A user logged in through OpenID Connect, with the details of its local system user.
 */
@Getter
public class HyperonOidcUserDetails extends DefaultOidcUser {

    /**
     * DefaultOidcUser is Serializable, so this subclass declares its own version id.
     */
    private static final long serialVersionUID = 1L;

    private final MppUserDetails hyperonUserDetails;

    public HyperonOidcUserDetails(Collection<? extends GrantedAuthority> authorities, OidcIdToken idToken,
                                  OidcUserInfo userInfo, MppUserDetails hyperonUserDetails) {
        super(authorities, idToken, userInfo);
        this.hyperonUserDetails = hyperonUserDetails;
    }
}
