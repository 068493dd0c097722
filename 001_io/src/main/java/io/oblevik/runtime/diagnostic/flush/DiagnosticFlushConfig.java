package io.oblevik.runtime.diagnostic.flush;

/**
 * Retry settings for {@link DiagnosticFlushService}.
 *
 * <ul>
 *   <li>{@code maxAttempts} -- how many times a group of events is persisted before giving up.</li>
 *   <li>{@code retryBackoffSeconds} -- base backoff between retries (multiplied by the attempt index).</li>
 * </ul>
 */
public class DiagnosticFlushConfig {

    /**
     * Defaults: three attempts with waits of 5 s then 10 s between them.
     */
    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final int DEFAULT_RETRY_BACKOFF_SECONDS = 5;

    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private int retryBackoffSeconds = DEFAULT_RETRY_BACKOFF_SECONDS;

    /**
     * Values below 1 are treated as a single attempt by the flush service.
     */
    public DiagnosticFlushConfig maxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
        return this;
    }

    /**
     * Zero or negative values disable waiting between retries.
     */
    public DiagnosticFlushConfig retryBackoffSeconds(int retryBackoffSeconds) {
        this.retryBackoffSeconds = retryBackoffSeconds;
        return this;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getRetryBackoffSeconds() {
        return retryBackoffSeconds;
    }

    @Override
    public String toString() {
        return String.format("maxAttempts: %d, retryBackoffSeconds: %d", maxAttempts, retryBackoffSeconds);
    }

}
