package pl.dormezo.hyperon.runtime.evict;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.prepared.CacheEntry;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.core.prepared.PreparedParameter;

import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.utils.Clock;
import pl.dormezo.hyperon.runtime.utils.SystemClock;

/**
 * Parameter evictor for {@link PreparedParamCache}.
 */
public class ParamEvictor {

    private static final Logger log = LoggerFactory.getLogger(ParamEvictor.class);

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private static final int SECOND_IN_MILLIS = 1000;

    /**
     * Repository of indexes with cached parameters to be refreshed.
     */
    private final PreparedParamCache indexCache;

    private final Clock clock;

    public ParamEvictor(PreparedParamCache indexCache) {
        this.indexCache = indexCache;
        this.clock = new SystemClock();
    }

    public ParamEvictor(PreparedParamCache indexCache, Clock clock) {
        this.indexCache = indexCache;
        this.clock = clock;
    }

    /**
     * Scans in-memory cache of in-memory indexes to detect TTL'ed indexes and
     * invalidate them so they will be reloaded in lazy manner in future. Only
     * parameters marked as auto-refresh can expire; indexes with exceeded idle
     * timeout are invalidated as well.
     */
    public void evict() {
        log.trace("starting parameter eviction");

        if (Thread.currentThread().isInterrupted()) {
            log.warn("thread interrupted, stopping eviction");
            return;
        }

        List<CacheEntry<PreparedParameter>> cached = indexCache.list();

        log.trace("fetched {} cached parameters", cached.size());

        for (CacheEntry<PreparedParameter> e : cached) {

            PreparedParameter pp = e.getValue();

            if (isExpired(pp)) {
                log.info("in-mem index [{}] expired, invalidating ({})...", pp.getName(), pp.getId());
                indexCache.invalidate(pp.getId());
            } else if (isIdleTimeout(pp)) {
                log.info("in-mem index [{}] idle timeout, invalidating ({})...", pp.getName(), pp.getId());
                indexCache.invalidate(pp.getId());
            }
        }
        log.trace("parameter eviction finished");
    }

    private Parameter getParameterMetadata(PreparedParameter pp) {

        return (Parameter) pp.getMetadata();
    }

    /**
     * Checks if parameter is expired.
     * <p/>
     * Must be marked as auto-refresh and TTL must be exceeded.
     *
     * @param pp parameter to check
     * @return <b>true</b> if parameter has exceeded TTL
     */
    private boolean isExpired(PreparedParameter pp) {

        Parameter p = getParameterMetadata(pp);

        if (!p.isAutoRefresh()) {
            return false;
        }

        String periodText = p.getAutoRefreshPeriod();

        log.trace("checking parameter {} with auto-refresh period: {}", p.getName(), periodText);

        long ttl = IntervalParser.parse(periodText);
        if (!isTTLValid(ttl)) {
            ttl = HOUR;
        }

        long timeElapsed = clock.getTime() - p.getLoadedAtMillis();

        return timeElapsed >= ttl;
    }

    private boolean isTTLValid(long ttl) {
        return ttl >= SECOND_IN_MILLIS;
    }

    private boolean isIdleTimeout(PreparedParameter pp) {
        return pp.isIdleTimeExceeded();
    }
}
