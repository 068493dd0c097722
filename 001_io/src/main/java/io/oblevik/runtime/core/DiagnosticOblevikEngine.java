/*
 * Wraps each engine entry point (parameter get, function call, flow and domain lookup) with start
 * and stop events on the current thread's diagnostic call stack, then delegates to
 * OblevikEngineImpl. The outermost call is detected because the stack is empty just before its
 * start event. Only that call generates a summary of the stack and hands it to the flush strategy
 * together with the instance id. Calls that reach these overrides while an outer one is running
 * add their events to the same stack, so the report covers the whole nested tree.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.core.domain.DomainCache;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.engine.core.ParamEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStack;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackFlushStrategy;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummaryGenerator;

public class DiagnosticOblevikEngine extends OblevikEngineImpl {

    /**
     * Static and shared by every engine instance; each report is generated from the calling
     * thread's own stack.
     */
    private static final DiagnosticCallStackSummaryGenerator SUMMARY_GENERATOR = new DiagnosticCallStackSummaryGenerator();

    private final DiagnosticCallStackFlushStrategy flushStrategy;

    public DiagnosticOblevikEngine(ParamEngine engine, DomainCache domainCache, VersionInterceptor versionInterceptor, boolean valueNeverNull, String instanceName, DiagnosticCallStackFlushStrategy flushStrategy) {
        super(engine, domainCache, versionInterceptor, valueNeverNull, instanceName);
        this.flushStrategy = flushStrategy;
    }

    @Override
    public ParamValue get(String parameterName, ParamContext ctx) {
        DiagnosticCallStack callStack = DiagnosticCallStack.current();
        // Sampled before pushStart, because afterwards the stack is never empty: an empty stack
        // here means this call is outermost and owns the report.
        boolean topLevel = callStack.isEmpty();
        callStack.pushStart(parameterName, DiagnosticCallStackEvent.ElementType.PARAMETER);
        try {
            return super.get(parameterName, ctx);
        } finally {
            callStack.pushStop(parameterName, DiagnosticCallStackEvent.ElementType.PARAMETER);
            if (topLevel) {
                flushReport(parameterName, DiagnosticCallStackEvent.ElementType.PARAMETER);
            }
        }
    }

    @Override
    public Object call(String functionName, ParamContext ctx, Object ...args) {
        DiagnosticCallStack callStack = DiagnosticCallStack.current();
        boolean topLevel = callStack.isEmpty();
        callStack.pushStart(functionName, DiagnosticCallStackEvent.ElementType.FUNCTION);
        try {
            return super.call(functionName, ctx, args);
        } finally {
            callStack.pushStop(functionName, DiagnosticCallStackEvent.ElementType.FUNCTION);
            if (topLevel) {
                flushReport(functionName, DiagnosticCallStackEvent.ElementType.FUNCTION);
            }
        }
    }

    @Override
    public FlowResult flow(String flowName, ParamContext ctx, Object ...args) {
        DiagnosticCallStack callStack = DiagnosticCallStack.current();
        boolean topLevel = callStack.isEmpty();
        callStack.pushStart(flowName, DiagnosticCallStackEvent.ElementType.FLOW);
        try {
            return super.flow(flowName, ctx, args);
        } finally {
            callStack.pushStop(flowName, DiagnosticCallStackEvent.ElementType.FLOW);
            if (topLevel) {
                flushReport(flowName, DiagnosticCallStackEvent.ElementType.FLOW);
            }
        }
    }

    @Override
    public DomainObject getDomain(String profile, String objectPath) {
        DiagnosticCallStack callStack = DiagnosticCallStack.current();
        boolean topLevel = callStack.isEmpty();
        // A null path becomes "/" before anything is recorded, so the start event, the stop event,
        // the superclass call and the report all use the same non-null name.
        objectPath = normalizeDomainPath(objectPath);
        callStack.pushStart(objectPath, DiagnosticCallStackEvent.ElementType.DOMAIN);
        try {
            return super.getDomain(profile, objectPath);
        } finally {
            callStack.pushStop(objectPath, DiagnosticCallStackEvent.ElementType.DOMAIN);
            if (topLevel) {
                flushReport(objectPath, DiagnosticCallStackEvent.ElementType.DOMAIN);
            }
        }
    }

    /**
     * Summarizes whatever the current thread's stack holds, which at this point includes the
     * outermost element's stop event.
     */
    private void flushReport(String elementName, DiagnosticCallStackEvent.ElementType elementType) {
        DiagnosticCallStackSummary summary = SUMMARY_GENERATOR.generate(DiagnosticCallStack.current());
        flushStrategy.flush(elementName, elementType, summary, getInstanceId());
    }

    private String normalizeDomainPath(String path) {
        return path != null ? path : "/";
    }
}
