/*
 * Holds one instance's JVM and host readings taken at a single moment, filled field by field by
 * DiagnosticRuntimeMetricCollector and handled as DiagnosticData. Lombok supplies accessors, a
 * no-arg constructor, and equals/hashCode over every field, including id and timestamp, so two
 * snapshots are equal only when all their readings match.
 */
package io.oblevik.runtime.diagnostic.metrics;

import io.oblevik.runtime.diagnostic.queue.DiagnosticData;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Snapshot de métricas operacionais da instância do Runtime.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class DiagnosticRuntimeMetric implements DiagnosticData {

    // Identificação
    private long id;
    private String instanceId;
    private LocalDateTime timestamp;

    // CPU
    private double cpuProcessLoad;
    private double cpuSystemLoad;
    private double systemLoadAverage;

    // Heap
    private long heapUsedBytes;
    /**
     * Copied from MemoryUsage.getMax, so it is -1 when the heap has no defined maximum.
     */
    private long heapMaxBytes;
    private long nonHeapUsedBytes;

    // Memory pools
    private long memPoolEdenBytes;
    private long memPoolSurvivorBytes;
    private long memPoolOldGenBytes;
    private long memPoolMetaspaceBytes;

    // Sistema
    private long committedVirtualMemoryBytes;
    private long systemFreeMemoryBytes;
    private long systemTotalMemoryBytes;

    // Threads
    private int threadCount;
    private int peakThreadCount;
    private int daemonThreadCount;

    // GC
    private long gcYoungCount;
    private long gcYoungTimeMs;
    private long gcOldCount;
    private long gcOldTimeMs;

    // JVM
    private long jvmUptimeMs;
}
