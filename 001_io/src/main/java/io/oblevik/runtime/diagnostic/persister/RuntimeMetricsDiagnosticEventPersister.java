/*
 * Routes runtime metric events to DiagnosticRuntimeMetricDao. The shared persist method keeps only
 * events whose payload is a DiagnosticRuntimeMetric. saveBatch hands that list to the DAO, which
 * assigns ids and inserts the rows in one batch.
 */
package io.oblevik.runtime.diagnostic.persister;

import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetric;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricDao;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;

import java.util.List;

public class RuntimeMetricsDiagnosticEventPersister implements DiagnosticEventPersister<DiagnosticRuntimeMetric> {

    private final DiagnosticRuntimeMetricDao dao;

    public RuntimeMetricsDiagnosticEventPersister(DiagnosticRuntimeMetricDao dao) {
        this.dao = dao;
    }

    @Override
    public DiagnosticEventCode supportedCode() {
        return DiagnosticEventCode.RUNTIME_METRICS;
    }

    @Override
    public Class<DiagnosticRuntimeMetric> dataType() {
        return DiagnosticRuntimeMetric.class;
    }

    @Override
    public void saveBatch(List<DiagnosticRuntimeMetric> items) {
        dao.saveBatch(items);
    }
}
