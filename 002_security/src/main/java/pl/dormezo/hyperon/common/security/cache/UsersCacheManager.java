/*
 * A lookup first checks the Guava cache. On a miss it loads the user's roles and preferences in a
 * read-only TransactionTemplate and caches the entry if the user was found. Rights in an entry
 * stay fixed until invalidate or expiry drops it. Preferences are changed in place through the
 * entry's concurrent map, and only for users already cached, so neither preference method creates
 * an entry.
 */
package pl.dormezo.hyperon.common.security.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.hyperon.common.security.dao.SystemUserPreferenceJPADao;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;

/**
 * Rights and preferences of users by exact login, loaded from the database on a miss (only a miss
 * opens a transaction). Entries expire some minutes after loading, so role changes reach the right
 * checks without a restart.
 */
@Component
public class UsersCacheManager {

    private static final Logger log = LoggerFactory.getLogger(UsersCacheManager.class);
    /**
     * The time counts from the put only; changing preferences in place does not restart it.
     */
    private static final long EXPIRY_MINUTES = 10;

    private final UserManagementDao userDao;
    private final SystemUserPreferenceJPADao preferenceDao;
    private final TransactionTemplate readOnlyTransaction;

    private final Cache<String, UserCacheEntry> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(EXPIRY_MINUTES, TimeUnit.MINUTES)
            .build();

    public UsersCacheManager(UserManagementDao userDao, SystemUserPreferenceJPADao preferenceDao,
                             PlatformTransactionManager transactionManager) {
        this.userDao = userDao;
        this.preferenceDao = preferenceDao;
        this.readOnlyTransaction = new TransactionTemplate(transactionManager);
        this.readOnlyTransaction.setReadOnly(true);
    }

    /**
     * @param login exact login, may be null
     * @return the user's entry, or null for a null or unknown login
     */
    public UserCacheEntry getUserCacheEntry(String login) {
        // Guava caches reject null keys, so null must be answered before getIfPresent.
        if (login == null) {
            return null;
        }
        UserCacheEntry entry = cache.getIfPresent(login);
        if (entry == null) {
            // If two threads miss at once, each one loads and the later put wins.
            entry = readOnlyTransaction.execute(status -> load(login));
            // Unknown logins are not cached, so a user created later is found on the next call
            // rather than after expiry.
            if (entry != null) {
                cache.put(login, entry);
            }
        }
        return entry;
    }

    public void invalidate(String login) {
        log.debug("invalidating cache of user {}", login);
        cache.invalidate(login);
    }

    /**
     * Reads the preferences of a cached user again.
     */
    @Transactional(readOnly = true)
    public void reloadPreferences(String login) {
        UserCacheEntry entry = cache.getIfPresent(login);
        if (entry != null) {
            entry.getPreferences().clear();
            entry.getPreferences().putAll(toMap(preferenceDao.findByLogin(login)));
        }
    }

    /**
     * A null value is left out, as on a reload.
     */
    public void addPreference(String login, String key, String value) {
        UserCacheEntry entry = cache.getIfPresent(login);
        // With no entry there is nothing to update; the next load reads the preferences afresh.
        if (entry != null && value != null) {
            entry.getPreferences().put(key, value);
        }
    }

    private UserCacheEntry load(String login) {
        SystemUserJPA user = userDao.findByLogin(login);
        if (user == null) {
            return null;
        }
        log.debug("loading cache of user {}", login);
        // Rights are the union over all roles: roles with {X, Y} and {Y, Z} give {X, Y, Z}.
        Set<String> rights = user.getRoles().stream()
                .flatMap(role -> role.getRights().stream())
                .collect(Collectors.toSet());
        // Roles and preferences are read here, inside the callback's transaction.
        return new UserCacheEntry(rights, toMap(user.getPreferences()));
    }

    private static Map<String, String> toMap(Collection<SystemUserPreferenceJPA> preferences) {
        // Two preferences with the same key make Collectors.toMap throw IllegalStateException.
        return preferences.stream()
                .filter(p -> p.getValue() != null)
                .collect(Collectors.toMap(SystemUserPreferenceJPA::getKey, SystemUserPreferenceJPA::getValue));
    }
}
