package io.oblevik.runtime.diagnostic.threadstate;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the live JVM thread state using {@link ThreadMXBean} and builds a
 * {@link DiagnosticThreadStateSnapshot}. Locked monitors and synchronizers are not requested;
 * one JMX thread dump plus one {@code getThreadCpuTime} + {@code getThreadUserTime} per thread.
 */
public class DiagnosticThreadStateCollector {

    private static final long NANOS_PER_MILLIS = 1_000_000L;

    private final ThreadMXBean threadMxBean;

    public DiagnosticThreadStateCollector(ThreadMXBean threadMxBean) {
        this.threadMxBean = threadMxBean;
    }

    /**
     * Collects a full thread-state snapshot for the given instance.
     */
    public DiagnosticThreadStateSnapshot collect(String instanceId) {
        // Passing false for both flags skips locked monitors and synchronizers, which keeps the
        // dump cheaper; the array may be empty, giving a snapshot with an empty thread list.
        ThreadInfo[] threadInfos = threadMxBean.dumpAllThreads(false, false);
        List<DiagnosticThreadStateSnapshot.ThreadEntry> entries = new ArrayList<>(threadInfos.length);
        for (ThreadInfo ti : threadInfos) {
            entries.add(toEntry(ti));
        }
        DiagnosticThreadStateSnapshot snapshot = new DiagnosticThreadStateSnapshot();
        snapshot.setInstanceId(instanceId);
        // The snapshot time is taken after the dump, so it is slightly later than the thread
        // readings.
        snapshot.setCreateDate(LocalDateTime.now());
        snapshot.setThreads(entries);
        return snapshot;
    }

    private DiagnosticThreadStateSnapshot.ThreadEntry toEntry(ThreadInfo ti) {
        DiagnosticThreadStateSnapshot.ThreadEntry entry = new DiagnosticThreadStateSnapshot.ThreadEntry();
        entry.setId(ti.getThreadId());
        entry.setName(ti.getThreadName());
        entry.setState(ti.getThreadState());
        // Unsupported CPU timing is passed as -1 so toMillis reports 0; a thread that ended after
        // the dump also reads -1 and ends up as 0.
        entry.setCpuTimeMs(toMillis(threadMxBean.isThreadCpuTimeSupported() ? threadMxBean.getThreadCpuTime(ti.getThreadId()) : -1));
        entry.setUserTimeMs(toMillis(threadMxBean.isThreadCpuTimeSupported() ? threadMxBean.getThreadUserTime(ti.getThreadId()) : -1));
        return entry;
    }

    /**
     * Converts a {@code ThreadMXBean} CPU time reading to whole milliseconds, or {@code 0} if the
     * reading is negative (not supported or not available for that thread).
     */
    private static long toMillis(long nanos) {
        if (nanos < 0) {
            return 0L;
        }
        // Integer division truncates, so 1_999_999 ns becomes 1 ms and anything under 1_000_000 ns
        // becomes 0.
        return nanos / NANOS_PER_MILLIS;
    }
}
