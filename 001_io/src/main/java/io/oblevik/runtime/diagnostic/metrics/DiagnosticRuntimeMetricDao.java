/*
 * Writes runtime metric samples as rows of the metric table, either one at a time or as a single
 * JDBC batch. Each row's id comes from a hi-lo generator, which calls back into fetchSequenceValue
 * on this DAO whenever it needs a value from the database sequence. The insert text goes through
 * the dialect template before it runs. toParams supplies the 24 bind values in the same order as
 * the column list.
 */
package io.oblevik.runtime.diagnostic.metrics;

import io.oblevik.runtime.dao.BaseDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.hilo.HiLoSequenceGenerator;
import io.oblevik.runtime.hilo.IdentifierGenerator;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class DiagnosticRuntimeMetricDao extends BaseDao {

    public static final String SEQUENCE_NAME = "SEQ_DIAGNOSTIC_RUNTIME_METRIC";
    public static final int SEQUENCE_ALLOCATION_SIZE = 50;

    /**
     * The column list and the placeholders must stay in step with toParams: 24 of each, in the
     * same order. The @-prefixed table name is in the template form that dialect.parse resolves.
     */
    private static final String INSERT_SQL = """
            INSERT INTO @DIAGNOSTIC_RUNTIME_METRIC (
                id, instance_id, timestamp,
                cpu_process_load, cpu_system_load, system_load_average,
                heap_used_bytes, heap_max_bytes, non_heap_used_bytes,
                mem_pool_eden_bytes, mem_pool_survivor_bytes, mem_pool_old_gen_bytes, mem_pool_metaspace_bytes,
                committed_virtual_memory_bytes, system_free_memory_bytes, system_total_memory_bytes,
                thread_count, peak_thread_count, daemon_thread_count,
                gc_young_count, gc_young_time_ms, gc_old_count, gc_old_time_ms,
                jvm_uptime_ms
            ) VALUES (?, ?, ?,  ?, ?, ?,  ?, ?, ?,  ?, ?, ?, ?,  ?, ?, ?,  ?, ?, ?,  ?, ?, ?, ?,  ?)
            """;

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
    /**
     * The generator is built with the sequence name, a block size of 50, and fetchSequenceValue as
     * the callback it uses to read the sequence. Because the callback uses jdbcTemplate, the
     * generator can only be asked for ids after construction has finished.
     */
    private final IdentifierGenerator idGenerator =
            new HiLoSequenceGenerator(SEQUENCE_NAME, SEQUENCE_ALLOCATION_SIZE, this::fetchSequenceValue);

    public DiagnosticRuntimeMetricDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
    }

    public void save(DiagnosticRuntimeMetric metrics) {
        // The id is drawn before the insert runs, so a failing insert still uses up one id.
        jdbcTemplate().executeUpdate(dialect.parse(INSERT_SQL), toParams(idGenerator.getNextId(), metrics));
    }

    public void saveBatch(List<DiagnosticRuntimeMetric> metricsList) {
        // A null or empty list returns before any id is drawn or any SQL is sent.
        if (metricsList == null || metricsList.isEmpty())
            return;

        List<Object[]> batch = new ArrayList<>(metricsList.size());
        // Ids are assigned in list order, one per element, before the single batch call. The SQL
        // is parsed once for the whole batch.
        for (DiagnosticRuntimeMetric m : metricsList) {
            batch.add(toParams(idGenerator.getNextId(), m));
        }

        jdbcTemplate().executeBatch(dialect.parse(INSERT_SQL), batch);
    }

    private long fetchSequenceValue(String sequenceName) {
        // Builds the dialect's query for the named sequence and reads its single result as a Long.
        String sql = DialectRegistry.getDialectTemplate().selectFromSequence(sequenceName);
        return jdbcTemplate().queryForObject(sql, Long.class);
    }

    /**
     * Element 0 is the generated id. The rest follow the column order of INSERT_SQL.
     */
    private Object[] toParams(long id, DiagnosticRuntimeMetric m) {
        return new Object[] {
                id,
                m.getInstanceId(),
                Timestamp.valueOf(m.getTimestamp()),
                m.getCpuProcessLoad(),
                m.getCpuSystemLoad(),
                m.getSystemLoadAverage(),
                m.getHeapUsedBytes(),
                m.getHeapMaxBytes(),
                m.getNonHeapUsedBytes(),
                m.getMemPoolEdenBytes(),
                m.getMemPoolSurvivorBytes(),
                m.getMemPoolOldGenBytes(),
                m.getMemPoolMetaspaceBytes(),
                m.getCommittedVirtualMemoryBytes(),
                m.getSystemFreeMemoryBytes(),
                m.getSystemTotalMemoryBytes(),
                m.getThreadCount(),
                m.getPeakThreadCount(),
                m.getDaemonThreadCount(),
                m.getGcYoungCount(),
                m.getGcYoungTimeMs(),
                m.getGcOldCount(),
                m.getGcOldTimeMs(),
                m.getJvmUptimeMs()
        };
    }
}
