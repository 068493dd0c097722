/*
 * Persists thread-state snapshots as single rows, with the whole thread list serialized to JSON in
 * one column. Row ids come from a hi-lo generator whose blocks are drawn from a database sequence
 * through this DAO's own jdbcTemplate. `save` writes one row and fails on a serialization error.
 * `saveBatch` logs and drops any snapshot that cannot be serialized, and sends the rest in one
 * batch.
 */
package io.oblevik.runtime.diagnostic.threadstate;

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

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
public class DiagnosticThreadStateSnapshotDao extends BaseDao {

    public static final String SEQUENCE_NAME = "SEQ_DIAGNOSTIC_THREAD_STATE_SNAPSHOT";
    public static final int SEQUENCE_ALLOCATION_SIZE = 50;

    /**
     * The @-prefixed table name is resolved by `dialect.parse` on each call. The four placeholders
     * are bound positionally from the array that `toParams` builds.
     */
    private static final String INSERT_SQL =
            "INSERT INTO @DIAGNOSTIC_THREAD_STATE_SNAPSHOT (id, instance_id, create_date, threads_json) VALUES (?, ?, ?, ?)";

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
    /**
     * The generator calls `fetchSequenceValue` with the sequence name whenever it needs new
     * values, and `SEQUENCE_ALLOCATION_SIZE` is passed as its block size.
     */
    private final IdentifierGenerator idGenerator =
            new HiLoSequenceGenerator(SEQUENCE_NAME, SEQUENCE_ALLOCATION_SIZE, this::fetchSequenceValue);
    /**
     * `findAndAddModules` registers every Jackson module discoverable on the classpath through
     * service loading.
     */
    private final ObjectMapper objectMapper = JsonMapper.builder().findAndAddModules().build();

    public DiagnosticThreadStateSnapshotDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
    }

    public void save(DiagnosticThreadStateSnapshot snapshot) {
        String threadsJson;
        try {
            // Serialization runs before an id is taken, so a failure here leaves the id sequence
            // untouched.
            threadsJson = objectMapper.writeValueAsString(snapshot.getThreads());
        } catch (JacksonException e) {
            // Wrapped unchecked, so the caller sees the failure and no row is inserted.
            throw new RuntimeException("Failed to serialize thread state snapshot", e);
        }

        long id = idGenerator.getNextId();
        jdbcTemplate().executeUpdate(dialect.parse(INSERT_SQL), toParams(id, snapshot, threadsJson));
    }

    public void saveBatch(List<DiagnosticThreadStateSnapshot> snapshots) {
        // A null or empty list returns before any id is drawn or connection is used.
        if (snapshots == null || snapshots.isEmpty())
            return;

        List<Object[]> batch = new ArrayList<>(snapshots.size());
        for (DiagnosticThreadStateSnapshot s : snapshots) {
            addSnapshotToBatch(s, batch);
        }

        // Every snapshot may have failed serialization, which leaves nothing to send.
        if (batch.isEmpty()) {
            return;
        }
        jdbcTemplate().executeBatch(dialect.parse(INSERT_SQL), batch);
    }

    /**
     * Serializes one snapshot to bind parameters and appends it to {@code batch}; if the threads
     * list cannot be written as JSON, the snapshot is logged and skipped so the rest of the batch
     * is still persisted.
     */
    private void addSnapshotToBatch(DiagnosticThreadStateSnapshot s, List<Object[]> batch) {
        try {
            String threadsJson = objectMapper.writeValueAsString(s.getThreads());
            // The id is drawn only after serialization succeeds, so skipped snapshots consume no
            // ids.
            batch.add(toParams(idGenerator.getNextId(), s, threadsJson));
        } catch (JacksonException e) {
            log.error("Failed to serialize thread state snapshot for instanceId={}; snapshot will be skipped", s.getInstanceId(), e);
        }
    }

    private long fetchSequenceValue(String sequenceName) {
        String sql = DialectRegistry.getDialectTemplate().selectFromSequence(sequenceName);
        return jdbcTemplate().queryForObject(sql, Long.class);
    }

    private Object[] toParams(long id, DiagnosticThreadStateSnapshot s, String threadsJson) {
        return new Object[] {
                id,
                s.getInstanceId(),
                Timestamp.valueOf(s.getCreateDate()),
                threadsJson
        };
    }
}
