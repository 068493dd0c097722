package pl.dormezo.hyperon.common.security;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Counts the failed logins of each login (as typed) on this node. A login that has reached the
 * limit is refused until the cool-down, counted from its last failure, has passed.
 */
@Getter
public class LoginAttemptHolder {

    private final int maxAttempts;
    /** minutes */
    private final int failureCoolDown;
    @Getter(AccessLevel.NONE)
    private final Cache<String, Integer> attempts;

    public LoginAttemptHolder(int maxAttempts, int failureCoolDown) {
        this.maxAttempts = maxAttempts;
        this.failureCoolDown = failureCoolDown;
        this.attempts = CacheBuilder.newBuilder()
                .expireAfterWrite(failureCoolDown, TimeUnit.MINUTES)
                .build();
    }

    public boolean reachedAttemptsLimit(String login) {
        Integer count = attempts.getIfPresent(login);
        return count != null && count >= maxAttempts;
    }

    public void incrementAttempt(String login) {
        attempts.asMap().merge(login, 1, Integer::sum);
    }

    public void reset(String login) {
        attempts.invalidate(login);
    }
}
