package pl.dormezo.hyperon.common.security.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;

import pl.dormezo.hyperon.common.security.domain.SystemRights;

/**
 * What the cache keeps of one user: the codes of all rights granted by the user's roles, the
 * parameter read rights (PAR_R...) and write rights (PAR_W...) among them, and the preferences.
 */
@Getter
public class UserCacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> rights;
    private final Set<String> categoryReadRights;
    private final Set<String> categoryWriteRights;
    private final Map<String, String> preferences;

    public UserCacheEntry(Set<String> rights, Map<String, String> preferences) {
        this.rights = Set.copyOf(rights);
        this.categoryReadRights = withPrefix(rights, SystemRights.PAR_R.name());
        this.categoryWriteRights = withPrefix(rights, SystemRights.PAR_W.name());
        this.preferences = new ConcurrentHashMap<>(preferences);
    }

    private static Set<String> withPrefix(Set<String> rights, String prefix) {
        return rights.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toUnmodifiableSet());
    }
}
