/*
 * Writes runtime metrics to the log at info level instead of storing them. Batches go through the
 * single-record path, so both produce the same line format.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetric;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnapshotDiagnosticRuntimeMetricDao extends DiagnosticRuntimeMetricDao {

    public SnapshotDiagnosticRuntimeMetricDao() {
        super(null, null);
    }

    @Override
    public void save(DiagnosticRuntimeMetric m) {
        // SLF4J fills the 23 placeholders by position from the 23 arguments, so adding a metric
        // needs both a placeholder and a getter at the same place. A missing argument leaves "{}"
        // in the text, and an extra one is not shown.
        log.info("Diagnostic Runtime Metrics: instanceId={}, timestamp={}, cpuProcess={}, cpuSystem={}, loadAvg={}, heapUsed={}, heapMax={}, nonHeapUsed={}, memPoolEden={}, memPoolSurvivor={}, memPoolOldGen={}, memPoolMetaspace={}, committedVirtualMem={}, systemFreeMem={}, systemTotalMem={}, threads={}, peakThreads={}, daemonThreads={}, gcYoungCount={}, gcYoungTimeMs={}, gcOldCount={}, gcOldTimeMs={}, jvmUptimeMs={}",
                m.getInstanceId(),
                m.getTimestamp(),
                m.getCpuProcessLoad(),
                m.getCpuSystemLoad(),
                m.getSystemLoadAverage(),
                m.getHeapUsedBytes(),
                m.getHeapMaxBytes(),
                m.getNonHeapUsedBytes(),
                m.getMemPoolEdenBytes(),
                m.getMemPoolSurvivorBytes(),
                m.getMemPoolOldGenBytes(),
                m.getMemPoolMetaspaceBytes(),
                m.getCommittedVirtualMemoryBytes(),
                m.getSystemFreeMemoryBytes(),
                m.getSystemTotalMemoryBytes(),
                m.getThreadCount(),
                m.getPeakThreadCount(),
                m.getDaemonThreadCount(),
                m.getGcYoungCount(),
                m.getGcYoungTimeMs(),
                m.getGcOldCount(),
                m.getGcOldTimeMs(),
                m.getJvmUptimeMs());
    }

    @Override
    public void saveBatch(List<DiagnosticRuntimeMetric> metricsList) {
        // A null batch does nothing; an empty one logs nothing.
        if (metricsList == null) {
            return;
        }
        for (DiagnosticRuntimeMetric m : metricsList) {
            // Each element is logged through save, one line per metric.
            save(m);
        }
    }
}
