/*
 * Plain data carrier for one thread dump, with Lombok generating the accessors and no-arg
 * constructors. Each ThreadEntry holds one thread's identity, state and CPU and user times.
 */
package io.oblevik.runtime.diagnostic.threadstate;

import io.oblevik.runtime.diagnostic.queue.DiagnosticData;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DiagnosticThreadStateSnapshot implements DiagnosticData {

    @Setter
    @Getter
    @NoArgsConstructor
    public static class ThreadEntry {
        private long id;
        private String name;
        private Thread.State state;
        /**
         * Whole milliseconds, truncated. The collector stores 0 when the bean reports a negative
         * reading.
         */
        private long cpuTimeMs;
        private long userTimeMs;
    }

    /**
     * The DAO binds a freshly generated id on insert and does not read this field.
     */
    private long id;
    private String instanceId;
    private LocalDateTime createDate;
    private List<ThreadEntry> threads;
}
