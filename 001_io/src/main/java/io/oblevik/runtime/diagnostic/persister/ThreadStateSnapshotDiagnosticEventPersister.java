/*
 * Routes thread-state snapshot events to their DAO. The shared persist method keeps only events
 * whose payload is a DiagnosticThreadStateSnapshot. saveBatch passes that whole list to the DAO in
 * one call. The persister keeps no state beyond the DAO reference.
 */
package io.oblevik.runtime.diagnostic.persister;

import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshot;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshotDao;

import java.util.List;

public class ThreadStateSnapshotDiagnosticEventPersister
        implements DiagnosticEventPersister<DiagnosticThreadStateSnapshot> {

    private final DiagnosticThreadStateSnapshotDao dao;

    public ThreadStateSnapshotDiagnosticEventPersister(DiagnosticThreadStateSnapshotDao dao) {
        this.dao = dao;
    }

    @Override
    public DiagnosticEventCode supportedCode() {
        return DiagnosticEventCode.THREAD_STATE_SNAPSHOT;
    }

    @Override
    public Class<DiagnosticThreadStateSnapshot> dataType() {
        return DiagnosticThreadStateSnapshot.class;
    }

    @Override
    public void saveBatch(List<DiagnosticThreadStateSnapshot> items) {
        dao.saveBatch(items);
    }
}
