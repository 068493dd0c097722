/*
 * Logs each saved runtime info record at info level and discards heartbeat updates.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfo;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoDao;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnapshotDiagnosticRuntimeInfoDao extends DiagnosticRuntimeInfoDao {

    public SnapshotDiagnosticRuntimeInfoDao() {
        super(null, null);
    }

    @Override
    public void save(DiagnosticRuntimeInfo info) {
        // The log line shows whatever the record's toString produces.
        log.info("Diagnostic Runtime Info: {}", info);
    }

    @Override
    public void updateHeartbeat(String instanceId, LocalDateTime lastHeartbeat) {
    }
}
