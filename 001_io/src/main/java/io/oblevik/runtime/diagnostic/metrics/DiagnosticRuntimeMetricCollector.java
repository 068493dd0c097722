/*
 * Builds one DiagnosticRuntimeMetric per call from platform MXBeans, which are looked up once when
 * the collector is created and then read on every collect. collect stamps the instance id and
 * current time, then runs each collect step on the same object. Each step fills only its own group
 * of fields and none reads another's result, so their order does not matter. Pool and garbage
 * collector figures are summed into young and old buckets by matching their names.
 */
package io.oblevik.runtime.diagnostic.metrics;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Coleta métricas operacionais da JVM local via MXBeans.
 * GC e memory pools são categorizados por nome — nomes variam por GC algorithm (G1, ZGC, ParallelGC, CMS).
 */
public class DiagnosticRuntimeMetricCollector {

    // com.sun.management expõe métricas de SO que java.lang.management não expõe.
    private final OperatingSystemMXBean osMxBean =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private final MemoryMXBean memoryMxBean =
            ManagementFactory.getMemoryMXBean();
    private final ThreadMXBean threadMxBean =
            ManagementFactory.getThreadMXBean();
    private final RuntimeMXBean runtimeMxBean =
            ManagementFactory.getRuntimeMXBean();
    /**
     * The collector and pool lists are captured at construction and reused, so each collect
     * iterates over the same beans.
     */
    private final List<GarbageCollectorMXBean> gcMxBeans =
            ManagementFactory.getGarbageCollectorMXBeans();
    private final List<MemoryPoolMXBean> memoryPoolMxBeans =
            ManagementFactory.getMemoryPoolMXBeans();

    public DiagnosticRuntimeMetric collect(String instanceId) {
        DiagnosticRuntimeMetric metrics = new DiagnosticRuntimeMetric();
        metrics.setInstanceId(instanceId);
        metrics.setTimestamp(LocalDateTime.now());

        collectCpu(metrics);
        collectHeap(metrics);
        collectMemoryPools(metrics);
        collectSystemMemory(metrics);
        collectThreads(metrics);
        collectGc(metrics);
        collectJvm(metrics);

        return metrics;
    }

    /**
     * Both CPU loads are fractions from 0.0 to 1.0 and come back negative when the value is
     * unavailable. The load average is also negative where the platform cannot provide it.
     */
    private void collectCpu(DiagnosticRuntimeMetric metrics) {
        metrics.setCpuProcessLoad(osMxBean.getProcessCpuLoad());
        metrics.setCpuSystemLoad(osMxBean.getCpuLoad());
        metrics.setSystemLoadAverage(osMxBean.getSystemLoadAverage());
    }

    private void collectHeap(DiagnosticRuntimeMetric metrics) {
        MemoryUsage heap = memoryMxBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryMxBean.getNonHeapMemoryUsage();
        metrics.setHeapUsedBytes(heap.getUsed());
        metrics.setHeapMaxBytes(heap.getMax());
        metrics.setNonHeapUsedBytes(nonHeap.getUsed());
    }

    private void collectMemoryPools(DiagnosticRuntimeMetric metrics) {
        long eden = 0, survivor = 0, oldGen = 0, metaspace = 0;

        for (MemoryPoolMXBean pool : memoryPoolMxBeans) {
            MemoryUsage usage = pool.getUsage();
            // getUsage returns null once a pool is no longer valid, so such a pool adds nothing to
            // any total.
            if (usage == null) continue;

            String name = pool.getName();
            long used = usage.getUsed();

            // The checks run in this order and the first match wins. For example, "G1 Eden Space"
            // adds to eden and "PS Old Gen" adds to oldGen. Pools that match none of the names,
            // such as "Compressed Class Space" or the code heap pools, are left out of every
            // total.
            if (name.contains("Eden")) {
                eden += used;
            } else if (name.contains("Survivor")) {
                survivor += used;
            } else if (name.contains("Metaspace")) {
                metaspace += used;
            } else if (name.contains("Old") || name.contains("Tenured")) {
                oldGen += used;
            }
        }

        metrics.setMemPoolEdenBytes(eden);
        metrics.setMemPoolSurvivorBytes(survivor);
        metrics.setMemPoolOldGenBytes(oldGen);
        metrics.setMemPoolMetaspaceBytes(metaspace);
    }

    private void collectSystemMemory(DiagnosticRuntimeMetric metrics) {
        metrics.setCommittedVirtualMemoryBytes(osMxBean.getCommittedVirtualMemorySize());
        metrics.setSystemFreeMemoryBytes(osMxBean.getFreeMemorySize());
        metrics.setSystemTotalMemoryBytes(osMxBean.getTotalMemorySize());
    }

    private void collectThreads(DiagnosticRuntimeMetric metrics) {
        metrics.setThreadCount(threadMxBean.getThreadCount());
        metrics.setPeakThreadCount(threadMxBean.getPeakThreadCount());
        metrics.setDaemonThreadCount(threadMxBean.getDaemonThreadCount());
    }

    private void collectGc(DiagnosticRuntimeMetric metrics) {
        long youngCount = 0, youngTime = 0;
        long oldCount = 0, oldTime = 0;

        for (GarbageCollectorMXBean gc : gcMxBeans) {
            String name = gc.getName();
            long count = gc.getCollectionCount();
            long time = gc.getCollectionTime();

            // Any collector not named as old-generation counts as young. "PS MarkSweep" and "G1
            // Old Generation" go to the old bucket, while "PS Scavenge" and "G1 Young Generation"
            // go to the young one. Counts and times are cumulative since JVM start, with times in
            // milliseconds.
            if (name.contains("Old") || name.contains("Tenured") || name.contains("MarkSweep")) {
                oldCount += count;
                oldTime += time;
            } else {
                youngCount += count;
                youngTime += time;
            }
        }

        metrics.setGcYoungCount(youngCount);
        metrics.setGcYoungTimeMs(youngTime);
        metrics.setGcOldCount(oldCount);
        metrics.setGcOldTimeMs(oldTime);
    }

    private void collectJvm(DiagnosticRuntimeMetric metrics) {
        metrics.setJvmUptimeMs(runtimeMxBean.getUptime());
    }
}
