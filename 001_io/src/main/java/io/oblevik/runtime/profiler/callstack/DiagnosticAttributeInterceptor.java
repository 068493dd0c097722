package io.oblevik.runtime.profiler.callstack;

import io.oblevik.runtime.core.domain.AttributeInterceptor;
import io.oblevik.runtime.core.domain.AttributeValueResolver;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.DomainAttribute;

/**
 * AttributeInterceptor implementation that records call stack timing for domain attributes.
 * 
 * This interceptor wraps attribute resolution with diagnostic timing, recording start
 * and stop events to the DiagnosticCallStack.
 *
 * Flush behavior:
 *
 *   - Root-level attribute (the call stack of the current thread is empty when it starts):
 *     once it completes, the summary of the whole recorded tree is handed to the flush
 *     strategy.
 *
 *   - Nested attribute (invoked while another element is already being recorded in the
 *     same thread, e.g. {@code attr_1} reading {@code {attr_2}}): it is not flushed on its
 *     own. Its START/STOP events are part of the outer call's event stream, so it is
 *     captured as a subtree inside the outer summary.
 * 
 * Features:
 * - Records DOMAIN_ATTRIBUTE event when entering an attribute
 * - Records DOMAIN_ATTRIBUTE event when leaving (finally block)
 * - Element name includes domain path + attribute code
 * - Supports decorator pattern for chaining with other interceptors
 * - Flushes to the flush strategy only when the outermost call in a thread completes
 */
public class DiagnosticAttributeInterceptor implements AttributeInterceptor {
    
    /**
     * One shared generator serves every instance and thread; it holds no per-call state, so
     * sharing it is fine.
     */
    private final static DiagnosticCallStackSummaryGenerator SUMMARY_GENERATOR = new DiagnosticCallStackSummaryGenerator();
    /**
     * Fallback delegate that only resolves the value, so the interceptor times plain resolution
     * when nothing else is chained.
     */
    private static final AttributeInterceptor NOOP_DELEGATE = AttributeValueResolver::getValue;
    
    private final DiagnosticCallStackFlushStrategy flushStrategy;
    private final String instanceId;
    private final AttributeInterceptor delegate;
    
    /**
     * Creates a new DiagnosticAttributeInterceptor without a delegate.
     * 
     * @param flushStrategy the strategy for persisting call stack data
     * @param instanceId the instance identifier
     */
    public DiagnosticAttributeInterceptor(DiagnosticCallStackFlushStrategy flushStrategy, String instanceId) {
        this(flushStrategy, instanceId, NOOP_DELEGATE);
    }
    
    /**
     * Creates a new DiagnosticAttributeInterceptor with a delegate (decorator pattern).
     * 
     * @param flushStrategy the strategy for persisting call stack data
     * @param instanceId the instance identifier
     * @param delegate the delegate interceptor to call within the timed block
     */
    public DiagnosticAttributeInterceptor(DiagnosticCallStackFlushStrategy flushStrategy, 
                                         String instanceId, 
                                         AttributeInterceptor delegate) {
        this.flushStrategy = flushStrategy;
        this.instanceId = instanceId;
        // A null delegate is replaced with the plain resolver, so getValue never has to null-check
        // it.
        this.delegate = delegate != null ? delegate : NOOP_DELEGATE;
    }
    
    @Override
    public ParamValue getValue(AttributeValueResolver resolver, 
                              DomainAttribute attr, 
                              ParamContext ctx, 
                              Object... args) {
        String name = buildElementName(attr);
        
        // Recording is per thread, so nested attributes resolved on the same thread add to this
        // same event list.
        DiagnosticCallStack callStack = DiagnosticCallStack.current();
        // Captured before pushStart. Afterwards the list is never empty, so every call would look
        // nested.
        boolean topLevel = callStack.isEmpty();
        
        // START is pushed outside the try block. If it threw, no unmatched STOP would be recorded.
        callStack.pushStart(name, DiagnosticCallStackEvent.ElementType.DOMAIN_ATTRIBUTE);
        try {
            return delegate.getValue(resolver, attr, ctx, args);
        } finally {
            // STOP is recorded in finally so that a delegate exception still closes the span.
            // Without it the generator's stack would stay unbalanced.
            callStack.pushStop(name, DiagnosticCallStackEvent.ElementType.DOMAIN_ATTRIBUTE);
            if (topLevel) {
                // Only the outermost call flushes, and only after its own STOP, so the summary
                // covers the whole tree. Nested calls leave the events for the outer flush.
                flushReport(name);
            }
        }
    }
    
    /**
     * Example: a domain path "policy.car" with code "price" gives "policy.car{price}". A null path
     * gives just "{price}".
     */
    private String buildElementName(DomainAttribute attr) {
        String path = attr.getDomainObject().getPath();
        String code = "{" + attr.getCode() + "}";
        return path != null ? path + code : code;
    }
    
    private void flushReport(String elementName) {
        // Reads the thread's stack again rather than reusing a reference. Clearing the list is
        // left to the flush strategy.
        DiagnosticCallStackSummary summary = SUMMARY_GENERATOR.generate(DiagnosticCallStack.current());
        flushStrategy.flush(elementName, DiagnosticCallStackEvent.ElementType.DOMAIN_ATTRIBUTE, summary, instanceId);
    }
}
