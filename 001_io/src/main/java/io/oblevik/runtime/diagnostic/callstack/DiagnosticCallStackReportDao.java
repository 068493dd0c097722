/*
 * Writes call-stack reports as rows by turning each into a parameter array, with an id from the
 * HiLo generator and the summary rendered as a JSON string by Jackson. save serializes first, then
 * draws an id and inserts one row. saveBatch builds one array per report, skips any report that
 * fails to serialize, and sends the rest as a single JDBC batch. The generator calls back into
 * fetchSequenceValue whenever it needs fresh sequence values.
 */
package io.oblevik.runtime.diagnostic.callstack;

import io.oblevik.runtime.dao.BaseDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.hilo.HiLoSequenceGenerator;
import io.oblevik.runtime.hilo.IdentifierGenerator;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;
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

/**
 * DAO inserting {@link DiagnosticCallStackReport} rows into {@code @DIAGNOSTIC_CALL_STACK_REPORT},
 * one at a time ({@link #save}) or in batches ({@link #saveBatch}).
 * <p>
 * Report ids come from a HiLo sequence ({@code SEQ_DIAGNOSTIC_CALL_STACK_REPORT}, allocation 50);
 * the summary is stored as JSON.
 */
@Slf4j
public class DiagnosticCallStackReportDao extends BaseDao {

  public static final String SEQUENCE_NAME = "SEQ_DIAGNOSTIC_CALL_STACK_REPORT";
  public static final int SEQUENCE_ALLOCATION_SIZE = 50;

  private static final String INSERT_SQL =
      "INSERT INTO @DIAGNOSTIC_CALL_STACK_REPORT "
          + "(id, element_name, element_type, create_date, instance_id, total_duration_nanos, summary_json) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?)";

  private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
  /**
   * fetchSequenceValue is passed as a method reference, so sequence reads go through this DAO's
   * own jdbcTemplate.
   */
  private final IdentifierGenerator idGenerator =
      new HiLoSequenceGenerator(SEQUENCE_NAME, SEQUENCE_ALLOCATION_SIZE, this::fetchSequenceValue);

  /**
   * findAndAddModules registers any Jackson modules found on the classpath before the mapper is
   * built.
   */
  private final ObjectMapper objectMapper = JsonMapper.builder()
      .findAndAddModules()
      .build();

  public DiagnosticCallStackReportDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
    super(dataSource, connectionInterceptor);
  }

  public long save(DiagnosticCallStackReport report) {
    String summaryJson;
    try {
      summaryJson = toJson(report.getSummary());
    } catch (JacksonException e) {
      throw new RuntimeException("Failed to serialize call-stack summary", e);
    }

    // The id is drawn only after serialization succeeds, so a summary that cannot be written fails
    // before any id is used or any row is inserted.
    long id = idGenerator.getNextId();
    jdbcTemplate().executeUpdate(dialect.parse(INSERT_SQL), toParams(id, report, summaryJson));
    return id;
  }

  public void saveBatch(List<DiagnosticCallStackReport> reports) {
    if (reports == null || reports.isEmpty()) {
      return;
    }

    List<Object[]> batch = new ArrayList<>(reports.size());
    for (DiagnosticCallStackReport r : reports) {
      addReportToBatch(r, batch);
    }
    // Reached when every report failed to serialize; an empty batch is never sent.
    if (batch.isEmpty()) {
      return;
    }
    jdbcTemplate().executeBatch(dialect.parse(INSERT_SQL), batch);
  }

  private void addReportToBatch(DiagnosticCallStackReport r, List<Object[]> batch) {
    try {
      String summaryJson = toJson(r.getSummary());
      // As in save, the id is taken only once the JSON exists, so a skipped report consumes no id.
      batch.add(toParams(idGenerator.getNextId(), r, summaryJson));
    } catch (JacksonException e) {
      log.error("Failed to serialize call-stack summary for element={} (type={}); report will be skipped",
          r.getElementName(), r.getElementType(), e);
    }
  }

  private long fetchSequenceValue(String sequenceName) {
    String sql = DialectRegistry.getDialectTemplate().selectFromSequence(sequenceName);
    return jdbcTemplate().queryForObject(sql, Long.class);
  }

  /**
   * The order must match the column list of INSERT_SQL. The element type is stored by enum name
   * and null stays null; createDate must be set, because Timestamp.valueOf needs a non-null value.
   */
  private Object[] toParams(long id, DiagnosticCallStackReport r, String summaryJson) {
    return new Object[]{
        id,
        r.getElementName(),
        r.getElementType() != null ? r.getElementType().name() : null,
        Timestamp.valueOf(r.getCreateDate()),
        r.getInstanceId(),
        r.getTotalDurationNanos(),
        summaryJson
    };
  }

  private String toJson(DiagnosticCallStackSummary summary) throws JacksonException {
    return objectMapper.writeValueAsString(summary);
  }

}
