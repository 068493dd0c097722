package pl.dormezo.hyperon.runtime.evict;

import org.tordetra.engine.core.prepared.PreparedParameter;

/**
 * Service checking if parameter idle time is exceeded.
 */
public interface IdleChecker {

    /**
     * Returns current time.
     *
     * @return current time
     */
    long clockTime();

    /**
     * Checks if passed parameter has exceeded idle timeout and thus can be
     * evicted. When false, parameter can be considered as used actively.
     *
     * @param pp parameter to check
     * @return true if idle timeout is exceeded
     */
    boolean idleTimeExceeded(PreparedParameter pp);
}
