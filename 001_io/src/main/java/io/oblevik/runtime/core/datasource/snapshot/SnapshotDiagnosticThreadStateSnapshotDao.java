/*
 * Writes thread-state snapshots to the log at info level instead of storing them. Each line gives
 * only the instance and how many threads the snapshot holds.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshot;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshotDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnapshotDiagnosticThreadStateSnapshotDao extends DiagnosticThreadStateSnapshotDao {

    public SnapshotDiagnosticThreadStateSnapshotDao() {
        super(null, null);
    }

    @Override
    public void saveBatch(List<DiagnosticThreadStateSnapshot> snapshots) {
        // A null batch does nothing; an empty one logs nothing.
        if (snapshots == null) {
            return;
        }
        for (DiagnosticThreadStateSnapshot s : snapshots) {
            // A null thread list is logged as 0, so it looks the same as an empty list.
            log.info("Diagnostic Thread State Snapshot: instanceId={}, threadCount={}",
                    s.getInstanceId(),
                    s.getThreads() != null ? s.getThreads().size() : 0);
        }
    }
}
