package io.oblevik.runtime.diagnostic.info;

import io.oblevik.runtime.version.RuntimeVersionResolver;

import java.net.InetAddress;
import java.time.LocalDateTime;

/**
 * Factory responsável por montar o DiagnosticRuntimeInfo
 * a partir do estado atual da JVM.
 */
public class DiagnosticRuntimeInfoFactory {

    /**
     * Builds a fresh info object per call; instanceId and instanceName are stored as given,
     * without validation.
     */
    public DiagnosticRuntimeInfo create(
            String instanceId,
            String instanceName
    ) {

        DiagnosticRuntimeInfo info = new DiagnosticRuntimeInfo();

        info.setInstanceId(instanceId);
        info.setInstanceName(instanceName);

        // Host IP
        info.setHostIp(resolveHostIp());

        // PID
        info.setProcessId(String.valueOf(ProcessHandle.current().pid()));

        // vCPUs lógicas
        info.setVirtualCpuCount(
                Runtime.getRuntime().availableProcessors()
        );

        // Timestamps
        info.setStartTimestamp(LocalDateTime.now());
        // Reads the clock separately from the start timestamp, so the two may differ by a few
        // microseconds; both mark creation time.
        info.setLastHeartbeat(LocalDateTime.now());

        // Versão do Runtime
        info.setRuntimeVersion(RuntimeVersionResolver.resolve());

        return info;
    }

    /**
     * Resolve o IP do host local.
     */
    private String resolveHostIp() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostAddress();
        } catch (Exception e) {
            // Any failure resolving the local host yields "unknown" instead of aborting instance
            // registration.
            return "unknown";
        }
    }
}
