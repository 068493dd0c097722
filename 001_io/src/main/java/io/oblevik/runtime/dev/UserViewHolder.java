/*
 * Pairs a user's view with the time it was loaded, so callers can test its age.
 */
package io.oblevik.runtime.dev;

import io.oblevik.runtime.dev.perspective.RuntimeUserView;

import lombok.Getter;
import lombok.ToString;

@ToString(exclude = "timestamp")
public class UserViewHolder {
    @Getter
    private final String username;
    @Getter
    private final RuntimeUserView userView;
    @Getter
    private final long timestamp;

    public UserViewHolder(String username, RuntimeUserView userView, long timestamp) {
        this.username = username;
        this.userView = userView;
        this.timestamp = timestamp;
    }

    public UserViewHolder(String username, RuntimeUserView userView) {
        this(username, userView, System.currentTimeMillis());
    }

    /**
     * Expired only when strictly past the timestamp plus the TTL in milliseconds. With timestamp
     * 10000 and 3 seconds, 13000 is still fresh and 13001 is expired.
     */
    public boolean isExpired(long currentTimestamp, int timeToLiveSeconds) {
        return currentTimestamp > timestamp + 1000 * timeToLiveSeconds;
    }

    public boolean isExpired(int timeToLiveSeconds) {
        return isExpired(System.currentTimeMillis(), timeToLiveSeconds);
    }

}
