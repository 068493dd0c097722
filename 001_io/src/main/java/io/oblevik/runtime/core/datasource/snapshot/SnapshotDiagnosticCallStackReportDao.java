/*
 * Writes call-stack reports to the log at info level instead of storing them, one line per report.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReport;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnapshotDiagnosticCallStackReportDao extends DiagnosticCallStackReportDao {

    public SnapshotDiagnosticCallStackReportDao() {
        // Both superclass constructor arguments are null; this DAO keeps no state of its own.
        super(null, null);
    }

    @Override
    public void saveBatch(List<DiagnosticCallStackReport> reports) {
        // A null batch does nothing; an empty one logs nothing.
        if (reports == null) {
            return;
        }
        for (DiagnosticCallStackReport r : reports) {
            // Logs only instance, element name and type, and total duration.
            log.info("Diagnostic Call Stack Report: instanceId={}, element={} ({}), durationNanos={}",
                    r.getInstanceId(),
                    r.getElementName(),
                    r.getElementType(),
                    r.getTotalDurationNanos());
        }
    }
}
