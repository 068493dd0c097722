/*
 * Reads a user's development-mode state from the work-session tables: the latest session update
 * time, the user's open session with its parameter and function elements, and the user's chosen
 * version per region. Every SQL string goes through dialect.parse before it runs. Each query runs
 * on a freshly built template with its own small fetch size.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dev.perspective.RuntimeSession;
import io.oblevik.runtime.dev.perspective.RuntimeSessionElement;
import io.oblevik.runtime.dev.perspective.RuntimeSessionOperation;
import io.oblevik.runtime.dev.perspective.RuntimeSessionStatus;
import io.oblevik.runtime.dev.perspective.RuntimeUserView;
import io.oblevik.runtime.model.ElementType;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public class DevModeJdbcDao  extends BaseDao {

    /**
     * Obtained once per instance from the registry; every query text in this class is passed
     * through it.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public DevModeJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
        // Lowers the shared template's fetch size from the base default of 100 to 50. The methods
        // here build their own templates through jdbcTemplate(int), so this setting does not reach
        // them.
        setDefaultFetchSize(50);
    }

    /**
     * An empty table still yields one row holding a null max, which queryForObject turns into a
     * null Date.
     */
    public Date getSessionMaxLastUpdate() {
        return jdbcTemplate(1).queryForObject(
                this.dialect.parse("select max(lastupdate) from @worksession"), Date.class);
    }

    /**
     * Loads the open session header first, then fills its elements in a second query keyed by the
     * session id. Returns null when the user has no open session, and the element query is then
     * skipped.
     */
    public RuntimeSession getOpenSession(String username) {
        RuntimeSession session = singleOpenSession(username);
        if (session != null) {
            jdbcTemplate(100).query(
                    dialect.parse(" select wse.id, wse.elementId, wse.code, wse.type, wse.operation, wse.regionversionid_id, r.code, r.profile_code, rv.versionnumber from @worksessionelement wse " +
                            " left outer join @regionversion rv on wse.regionversionid_id = rv.id" +
                            "  left outer join @region r on rv.region_id = r.id" +
                            " where wse.worksession_id = ?"),
                    rs -> {
                        // Rows whose type is neither PARAMETER nor FUNCTION are skipped, so other
                        // element types never reach the session. Enum.valueOf throws for an
                        // operation name that has no matching constant.
                        String et = rs.getString(4);
                        if (isParameter(et) || isFunction(et)) {
                            RuntimeSessionElement e = new RuntimeSessionElement();
                            e.setId(rs.getInt(1));
                            e.setElementId(rs.getInt(2));
                            e.setElementCode(rs.getString(3));
                            e.setElementType(ElementType.valueOf(et));
                            e.setOperation(RuntimeSessionOperation.valueOf(rs.getString(5)));
                            // Because of the outer joins, an element without a region version gets
                            // a null region, profile and version, and getInt reads the missing id
                            // as 0.
                            e.setRegionVersionId(rs.getInt(6));
                            e.setRegion(rs.getString(7));
                            e.setProfileCode(rs.getString(8));
                            e.setVersion(rs.getString(9));
                            e.setSid(session.getId());
                            session.addElement(e);
                        }

                    }, session.getId());
        }
        return session;
    }


    private boolean isParameter(String et) {
        return ElementType.PARAMETER.name().equals(et);
    }

    private boolean isFunction(String et) {
        return ElementType.FUNCTION.name().equals(et);
    }

    /**
     * With no matching rows, the view holds no versions. The inner joins drop any user row whose
     * region version or region is missing.
     */
    public RuntimeUserView getUserView(String username) {
        RuntimeUserView userView = new RuntimeUserView(username);
        jdbcTemplate(50).query(
                dialect.parse(" select r.code, rv.versionnumber from @userregionversion urv " +
                    "  inner join @regionversion rv on urv.regionversion_id = rv.id " +
                    "  inner join @region r on rv.region_id = r.id " +
                    "where username = ?"), rs -> {
            String region = rs.getString(1);
            String version = rs.getString(2);
            userView.setVersion(region, version);
        }, username);
        return userView;
    }

    /**
     * When several OPEN sessions exist for the user, only the first returned row is used; with no
     * ORDER BY, the database decides which row that is. Fetch size 1 only tunes the fetch and does
     * not cap the number of rows.
     */
    private RuntimeSession singleOpenSession(String username) {
        List<RuntimeSession> result = jdbcTemplate(1).query(
                this.dialect.parse(" select id, status, username, lastupdate  from @worksession where status = 'OPEN'  " +
                        " and username = ?"),
                (rs, rowNum) -> {
                    int id = rs.getInt("id");
                    RuntimeSessionStatus status = RuntimeSessionStatus.valueOf(rs.getString("status"));
                    Date lastupdate = dialect.getTimestamp(rs, "lastupdate");
                    return new RuntimeSession(id, username, lastupdate, status);
                }, username);
        return result.isEmpty() ? null : result.get(0);
    }
}
