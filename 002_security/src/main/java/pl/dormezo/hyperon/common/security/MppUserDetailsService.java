/*
 * Serves Spring Security's user lookup: an unknown login ends in UsernameNotFoundException, and a
 * found one becomes MppUserDetails whose account flags follow the user's status.
 */
package pl.dormezo.hyperon.common.security;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Loads a user kept in the database, by exact login, with the rights of its roles.
 */
@Service
@RequiredArgsConstructor
public class MppUserDetailsService implements UserDetailsService {

    private final UserManagementService userService;
    private final UsersCacheManager userCache;

    @Override
    public UserDetails loadUserByUsername(String username) {
        SystemUser user = userService.getUserByLogin(username);
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        // Rights are looked up by the stored login, not the typed one; MppUserDetails reads a null
        // cache entry as no rights.
        return MppUserDetails.createMppUserDetails(user, userCache.getUserCacheEntry(user.getLogin()));
    }
}
