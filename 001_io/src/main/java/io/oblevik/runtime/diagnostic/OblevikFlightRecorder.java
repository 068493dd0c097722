/*
 * Counts internal events by storing them as zero-duration entries in a private CommonProfiler,
 * keyed either by the event code alone or by the code plus a data value. Lookups rebuild the same
 * key, reset clears every entry, and print renders all collected stats as one text summary.
 */
package io.oblevik.runtime.diagnostic;

import io.oblevik.runtime.profiler.AbstractProfilerStat;
import io.oblevik.runtime.profiler.CommonProfiler;
import io.oblevik.runtime.profiler.ProfilerHelper;
import io.oblevik.runtime.profiler.ProfilerStat;

public class OblevikFlightRecorder {

    private final CommonProfiler profiler = new CommonProfiler();

    public void addEvent(InternalEvent event, Object data) {
        // A duration of 0 is passed, so the entry's count, which getCount reads, is what carries
        // meaning.
        profiler.addTime(key(event, data), 0L);
    }

    public void addEvent(InternalEvent event) {
        profiler.addTime(key(event), 0L);
    }

    public void reset() {
        profiler.clear();
    }

    public ProfilerStat getStat(InternalEvent event, Object data) {
        return profiler.getStat(key(event, data));
    }

    public ProfilerStat getStat(InternalEvent event) {
        return profiler.getStat(key(event));
    }

    public long getCount(InternalEvent event, Object data) {
        return getStat(event, data).getCount();
    }

    public long getCount(InternalEvent event) {
        return getStat(event).getCount();
    }

    public long getCountByPrefix(InternalEvent event) {
        // Sums every stat whose key starts with the bare code, so the plain key and all
        // data-qualified keys of that event are counted together.
        return profiler.getStatistics().stream()
                .filter(stat -> stat.getKey().startsWith(key(event)))
                .mapToLong(AbstractProfilerStat::getCount)
                .sum();
    }

    public String print() {
        return ProfilerHelper.printSummaryAsText(profiler.getStatistics(), "Oblevik Flight Recorder");
    }

    private String key(InternalEvent event, Object data) {
        // For INDEX_CREATED with data "users" this yields "index-created:users"; null data becomes
        // "index-created:null".
        return event.code() + ":" + data;
    }

    private String key(InternalEvent event) {
        return event.code();
    }

}
