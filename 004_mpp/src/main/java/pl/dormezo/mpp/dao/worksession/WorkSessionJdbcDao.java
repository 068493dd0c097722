package pl.dormezo.mpp.dao.worksession;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import io.oblevik.runtime.dev.perspective.RuntimeSessionOperation;
import io.oblevik.runtime.dev.perspective.RuntimeSessionStatus;
import io.oblevik.runtime.model.ElementType;
import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The runtime's work session tables: worksession and worksessionelement. New ids come from the
 * sequence mpp_id_seq; the message a session is closed with goes to worksession_message.
 */
@Repository
@RequiredArgsConstructor
public class WorkSessionJdbcDao {

    private final JdbcTemplate jdbc;

    public static Timestamp now() {
        return Timestamp.valueOf(LocalDateTime.now());
    }

    /**
     * The id of the user's open local session, or null when there is none.
     */
    public Integer findOpenSessionId(String userName) {
        List<Integer> ids = jdbc.queryForList("select id from worksession where status = ? and username = ?"
                + " and remotesession = 0 order by id", Integer.class, RuntimeSessionStatus.OPEN.name(), userName);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public int createOpenSession(String userName) {
        int id = nextId();
        jdbc.update("insert into worksession (id, status, username, remotesession, lastupdate) values (?, ?, ?, 0, ?)",
                id, RuntimeSessionStatus.OPEN.name(), userName, now());
        return id;
    }

    /**
     * Records the operation on the element in the session (replacing an earlier one on the same
     * element) and moves the session's lastupdate, which dev-mode runtimes watch.
     */
    public void markElement(int sessionId, int elementId, String code, ElementType type,
                            RuntimeSessionOperation operation, Integer regionVersionId) {
        int updated = jdbc.update("update worksessionelement set operation = ? where worksession_id = ? and elementid = ? and type = ?",
                operation.name(), sessionId, elementId, type.name());
        if (updated == 0) {
            jdbc.update("insert into worksessionelement (id, worksession_id, elementid, code, type, operation, regionversionid_id)"
                    + " values (?, ?, ?, ?, ?, ?, ?)", nextId(), sessionId, elementId, code, type.name(), operation.name(), regionVersionId);
        }
        jdbc.update("update worksession set lastupdate = ? where id = ?", now(), sessionId);
    }

    /**
     * Closes the open session with this status and message.
     *
     * @throws IllegalStateException when the session is not open
     */
    public void close(int sessionId, RuntimeSessionStatus status, String message) {
        if (jdbc.update("update worksession set status = ?, lastupdate = ? where id = ? and status = ?",
                status.name(), now(), sessionId, RuntimeSessionStatus.OPEN.name()) == 0) {
            throw new IllegalStateException("Work session " + sessionId + " is not open");
        }
        jdbc.update("insert into worksession_message (worksession_id, message) values (?, ?)", sessionId, message);
    }

    /**
     * Applies the session to the published rows, table by table: an element marked DELETE has its
     * row and the session's copies of it archived; every other copy the session holds replaces the
     * published row it copies (matched by name and region version, or for domain elements by
     * copyfromid) and becomes the published row.
     */
    public void publishElements(int sessionId) {
        for (ElementTable t : ElementTable.values()) {
            String deleted = "select elementid from worksessionelement where worksession_id = ? and operation = 'DELETE'"
                    + " and type in (" + t.types + ")";
            jdbc.update("update " + t.table + " set archive = 1, lastupdate = ? where archive = 0 and id in (" + deleted + ")",
                    now(), sessionId);
            jdbc.update("update " + t.table + " c set archive = 1, lastupdate = ? where c.head = 0 and c.worksessionid = ?"
                    + " and c.archive = 0 and exists (select 1 from " + t.table + " h where h.id in (" + deleted + ") and "
                    + t.copyOf + ")", now(), sessionId, sessionId);
            jdbc.update("update " + t.table + " h set archive = 1, lastupdate = ? where h.head = 1 and h.archive = 0"
                    + " and exists (select 1 from " + t.table + " c where c.head = 0 and c.worksessionid = ? and c.archive = 0 and "
                    + t.copyOf + ")", now(), sessionId);
            jdbc.update("update " + t.table + " set head = 1, worksessionid = 0, lastupdate = ? where head = 0"
                    + " and worksessionid = ? and archive = 0", now(), sessionId);
        }
    }

    /**
     * Drops (archives) the copies the session holds.
     */
    public void archiveCopies(int sessionId) {
        for (ElementTable t : ElementTable.values()) {
            jdbc.update("update " + t.table + " set archive = 1, lastupdate = ? where head = 0 and worksessionid = ? and archive = 0",
                    now(), sessionId);
        }
    }

    private int nextId() {
        return jdbc.queryForObject("select nextval('mpp_id_seq')", Integer.class);
    }

    /**
     * The tables of the elements a session holds: published rows have head = 1, the session's
     * copies head = 0 and its id in worksessionid.
     */
    private enum ElementTable {
        PARAMETER("parameter", "'PARAMETER'", "c.name = h.name and coalesce(c.regionversion_id, 0) = coalesce(h.regionversion_id, 0)"),
        FUNCTION("hyp_function", "'FUNCTION', 'FLOW'", "c.name = h.name and coalesce(c.regionversion_id, 0) = coalesce(h.regionversion_id, 0)"),
        DOMAIN_OBJECT("domainelement", "'DOMAIN_OBJECT'", "c.copyfromid = h.id");

        private final String table;
        private final String types;
        /**
         * True when the row c is a copy of the row h.
         */
        private final String copyOf;

        ElementTable(String table, String types, String copyOf) {
            this.table = table;
            this.types = types;
            this.copyOf = copyOf;
        }
    }
}
