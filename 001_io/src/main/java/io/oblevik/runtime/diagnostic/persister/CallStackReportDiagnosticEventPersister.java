/*
 * Routes call-stack report events to their DAO. The shared persist method keeps only events whose
 * data is a DiagnosticCallStackReport. saveBatch then passes that filtered list to the DAO in one
 * call. CALL_STACK_REPORT is the code this persister reports.
 */
package io.oblevik.runtime.diagnostic.persister;

import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReport;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;

import java.util.List;

public class CallStackReportDiagnosticEventPersister implements DiagnosticEventPersister<DiagnosticCallStackReport> {

    private final DiagnosticCallStackReportDao dao;

    public CallStackReportDiagnosticEventPersister(DiagnosticCallStackReportDao dao) {
        this.dao = dao;
    }

    @Override
    public DiagnosticEventCode supportedCode() {
        return DiagnosticEventCode.CALL_STACK_REPORT;
    }

    @Override
    public Class<DiagnosticCallStackReport> dataType() {
        return DiagnosticCallStackReport.class;
    }

    @Override
    public void saveBatch(List<DiagnosticCallStackReport> items) {
        dao.saveBatch(items);
    }
}
