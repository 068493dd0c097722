/*
 * Mutable bean with generated getters, setters and toString, filled field by field after the
 * no-argument constructor.
 */
package io.oblevik.runtime.diagnostic.info;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Registration of a running runtime instance.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class DiagnosticRuntimeInfo {

    private String instanceId;
    private String instanceName;
    private String hostIp;
    private String processId;
    private int virtualCpuCount;
    private LocalDateTime startTimestamp;
    /**
     * Held as LocalDateTime, so it carries no time zone.
     */
    private LocalDateTime lastHeartbeat;
    private String runtimeVersion;

}
