/*
 * Mutable holder for one call-stack report: the element it covers and that element's type, the
 * owning instance, the creation time, the total duration in nanoseconds and the summary; Lombok
 * generates its accessors and no-arg constructor.
 */
package io.oblevik.runtime.diagnostic.callstack;

import io.oblevik.runtime.diagnostic.queue.DiagnosticData;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DiagnosticCallStackReport implements DiagnosticData {

    private long id;
    private String instanceId;
    private String elementName;
    private DiagnosticCallStackEvent.ElementType elementType;
    private LocalDateTime createDate;
    private long totalDurationNanos;
    private DiagnosticCallStackSummary summary;

}
