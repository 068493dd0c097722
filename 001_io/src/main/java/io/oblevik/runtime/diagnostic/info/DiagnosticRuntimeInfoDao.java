/*
 * Writes and refreshes a runtime instance's row in the diagnostic runtime info table through the
 * JDBC template inherited from BaseDao. save inserts one full row, and updateHeartbeat later
 * changes only last_heartbeat for the matching instance_id, so save has to run first for the
 * update to find a row.
 */
package io.oblevik.runtime.diagnostic.info;

import io.oblevik.runtime.dao.BaseDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import javax.sql.DataSource;

/**
 * DAO do registro de instâncias do Runtime.
 */
public class DiagnosticRuntimeInfoDao extends BaseDao {

    /**
     * Resolved once per DAO instance; each statement text goes through its parse before execution,
     * which is how the @-prefixed table token reaches the active dialect.
     */
    private final DialectTemplate dialect =
            DialectRegistry.getDialectTemplate();

    public DiagnosticRuntimeInfoDao(
            DataSource dataSource,
            ConnectionInterceptor connectionInterceptor
    ) {
        super(dataSource, connectionInterceptor);
    }

    /**
     * Persiste o registro da instância.
     */
    public void save(DiagnosticRuntimeInfo info) {

        final String sql = """
                INSERT INTO @DIAGNOSTIC_RUNTIME_INFO
                (
                    instance_id,
                    instance_name,
                    host_ip,
                    process_id,
                    virtual_cpu_count,
                    start_timestamp,
                    last_heartbeat,
                    runtime_version
                )
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """;

        // Both timestamps pass through Timestamp.valueOf, which throws NullPointerException on a
        // null LocalDateTime, so no insert happens when either one is missing.
        jdbcTemplate().executeUpdate(
                dialect.parse(sql),
                info.getInstanceId(),
                info.getInstanceName(),
                info.getHostIp(),
                info.getProcessId(),
                info.getVirtualCpuCount(),
                Timestamp.valueOf(info.getStartTimestamp()),
                Timestamp.valueOf(info.getLastHeartbeat()),
                info.getRuntimeVersion()
        );
    }

    /**
     * Atualiza o heartbeat da instância.
     */
    public void updateHeartbeat(
            String instanceId,
            LocalDateTime lastHeartbeat
    ) {
        final String sql =
                "UPDATE @DIAGNOSTIC_RUNTIME_INFO "
                        + "SET last_heartbeat = ? "
                        + "WHERE instance_id = ?";

        // The affected-row count is ignored, so an unknown instanceId updates nothing and raises
        // no error.
        jdbcTemplate().executeUpdate(
                dialect.parse(sql),
                Timestamp.valueOf(lastHeartbeat),
                instanceId
        );
    }
}
