package pl.dormezo.hyperon.common.security;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * The logged-in user: the system user, the rights its roles grant and the account flags.
 */
public class MppUserDetails implements UserDetails {

    private static final long serialVersionUID = 1L;

    @Getter
    private final SystemUser user;
    private final UserCacheEntry rights;
    private final UserDetailsAdditionalHolder flags;

    private MppUserDetails(SystemUser user, UserCacheEntry rights, UserDetailsAdditionalHolder flags) {
        this.user = user;
        this.rights = rights;
        this.flags = flags;
    }

    /**
     * Details whose account flags come from outside (e.g. from Active Directory).
     */
    public static MppUserDetails createMppUserDetailsWithAdditionalDetails(SystemUser user, UserCacheEntry entry,
                                                                           UserDetailsAdditionalHolder holder) {
        return new MppUserDetails(user, entry, holder);
    }

    /**
     * Details of a user kept in the database, whose status gives the account flags: only an ACTIVE
     * user is enabled, a SUSPENDED one is locked.
     */
    public static MppUserDetails createMppUserDetails(SystemUser user, UserCacheEntry entry) {
        UserStatus status = user.getStatus();
        return new MppUserDetails(user, entry, new UserDetailsAdditionalHolder(true, status != UserStatus.SUSPENDED, true,
                status == UserStatus.ACTIVE || status == UserStatus.SUSPENDED));
    }

    public boolean hasRight(String right) {
        return rights != null && rights.getRights().contains(right);
    }

    /**
     * @return whether the user holds any parameter read right
     */
    public boolean canReadAnyParam() {
        return rights != null && !rights.getCategoryReadRights().isEmpty();
    }

    /**
     * @return whether the user holds any parameter write right
     */
    public boolean hasAnyParamWriteRight() {
        return rights != null && !rights.getCategoryWriteRights().isEmpty();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return rights == null ? List.of() : rights.getRights().stream().map(SimpleGrantedAuthority::new).toList();
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getLogin();
    }

    @Override
    public boolean isAccountNonExpired() {
        return flags.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
        return flags.isAccountNonLocked();
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return flags.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
        return flags.isEnabled();
    }
}
