/*
 * Reads function definitions from the database through SQL that is run through dialect.parse
 * before execution. getFunction builds one of two SELECTs, depending on whether a version number
 * is given, then binds arguments in the same placeholder order. It maps the row to a Rhino, Groovy
 * or Python function and, when the function declares arguments, loads their data types in a second
 * query. Further queries serve change tracking (latest update time, per-row update stamps), head
 * listings and formal argument names.
 */
package pl.dormezo.hyperon.runtime.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.EngineUtil;

import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.hyperon.runtime.function.log.FunctionLogLevel;
import pl.dormezo.hyperon.runtime.model.Function;
import pl.dormezo.hyperon.runtime.model.GroovyFunction;
import pl.dormezo.hyperon.runtime.model.PythonFunction;
import pl.dormezo.hyperon.runtime.model.RhinoFunction;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.hyperon.runtime.sync.Trackable;

public class FunctionJdbcDao extends BaseDao {

    private static final Logger log = LoggerFactory.getLogger(FunctionJdbcDao.class);

    /**
     * Taken once from DialectRegistry when the DAO is built, and used for every query and result
     * read in this class.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public FunctionJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
    }

    /**
     * A sid of 0 selects head rows, while any other sid selects rows of that work session; a null
     * ver skips the version-number match and keeps only rows whose region version is active or
     * absent.
     */
    public Function getFunction(String code, String ver, int sid) {
        log.debug("enter getFunction, code={}, ver={}, sid={}", code, ver, sid);
        boolean head = isHead(sid);
        boolean version = isVersion(ver);
        // createSelect and bindArguments must agree on placeholder order: name, then version
        // number if any, then work session id if not head.
        String sql = createSelect(version, head);
        log.trace("using sql: {}", sql);
        List<Object> args = bindArguments(code, ver, sid, head, version);
        // A row of an unsupported implementation type maps to null, so getFunction then returns
        // null and skips the argument lookup.
        Function f = getOne(jdbcTemplate(), sql, (rs, rowNum) -> mapResultToFunction(rs), args.toArray());
        // Argument types are looked up by the implementation id, not the function id, and only
        // when the args string is non-blank.
        if (f != null && StringUtils.isNotBlank(f.getArgs())) {
            Map<String, String> argumentToType = getArgumentToType(f.getImplId(),f.getArgs());
            f.setArgumentToType(argumentToType);
        }
        log.debug("leave getFunction, found={}", f);
        return f;
    }

    private Function mapResultToFunction(ResultSet rs) throws SQLException {
        String name = rs.getString("fname");
        String type = rs.getString("itype");
        int id = rs.getInt("fid");
        int implId = rs.getInt("iid");
        Date lastUpdate = rs.getTimestamp("flast");
        String args = rs.getString("ia");
        String body = rs.getString("ib");
        FunctionLogLevel logLevel = FunctionLogLevel.ofNullable(rs.getString("log_level"));

        if (FunctionType.RHINO.isEqualTo(type)) {
            return new RhinoFunction(id, implId, name, args, body, lastUpdate, logLevel);
        } else if (FunctionType.GROOVY.isEqualTo(type)) {
            return new GroovyFunction(id, implId, name, args, body, lastUpdate, logLevel);
        } else if (FunctionType.PYTHON.isEqualTo(type)) {
            return new PythonFunction(id, implId, name, args, body, lastUpdate, logLevel);
        }

        // Unknown types are logged and produce null instead of an exception.
        log.warn("unsupported function type: {}", type);
        return null;
    }

    /**
     * Example: code "calc", ver "2", sid 7 gives ["calc", "2", 7]; with sid 0 the work session id
     * is left out, giving ["calc", "2"].
     */
    private List<Object> bindArguments(String code, String ver, int sid, boolean head, boolean version) {
        List<Object> args = new ArrayList<>();
        args.add(code);
        if (version) {
            args.add(ver);
        }

        if (!head) {
            args.add(sid);
        }
        return args;
    }

    private boolean isVersion(String ver) {
        return ver != null;
    }

    private boolean isHead(int sid) {
        return sid == 0;
    }

    /**
     * Every fragment starts with spaces because append adds no separator between fragments.
     */
    private String createSelect(boolean version, boolean head) {
        StringBuilder sb = new StringBuilder();
        if (version) {
            append(" select", sb);
            append("   f.id as fid, f.$name as fname, f.lastupdate as flast, f.log_level,", sb);
            append("   impl.id as iid, impl.$type as itype, impl.args as ia, impl.body as ib", sb);
            append(" from @hyp_function f", sb);
            append("   inner join @functionimpl impl on f.implementation_id = impl.id", sb);
            // With a version, the inner join means functions without a region version never match,
            // and only the region version with the requested number qualifies.
            append("   inner join @regionversion rv on f.regionversion_id = rv.id", sb);
            append(" where f.$name = ?", sb);
            append("   and f.$archive = 0", sb);
            append("   and rv.versionnumber = ?", sb);
            // Exactly one of these two lines is appended, so the query filters on either head rows
            // or one work session, never both.
            append("   and f.head = 1", sb, head);
            append("   and f.worksessionid = ?", sb, !head);
        } else {
            append(" select", sb);
            append("   f.id as fid, f.$name as fname, f.lastupdate as flast, f.log_level,", sb);
            append("   impl.id as iid, impl.$type as itype, impl.args as ia, impl.body as ib", sb);
            append(" from @hyp_function f", sb);
            append("   inner join @functionimpl impl on f.implementation_id = impl.id", sb);
            // Without a version, the left join keeps functions outside any region version
            // (rv.active is null) alongside those whose region version is active.
            append("   left join @regionversion rv on f.regionversion_id = rv.id", sb);
            append(" where f.$name = ?", sb);
            append("   and f.$archive = 0", sb);
            append("   and (rv.active is null or rv.active = 1)", sb);
            append("   and f.head = 1", sb, head);
            append("   and f.worksessionid = ?", sb, !head);
        }

        String sql = sb.toString();
        return dialect.parse(sql);
    }

    public Date getMaxLastUpdate() {
        // Single-row aggregate over all rows, archived ones included.
        String sql = dialect.parse("select max(lastupdate) from @hyp_function");
        return jdbcTemplate().queryForObject(sql, Date.class);
    }

    public List<Trackable> getAllLastUpdates() {
        long t = System.currentTimeMillis();

        // Archived rows are excluded, and columns are read by position, matching the select order
        // id, name, lastupdate.
        String sql = dialect.parse("select id, $name, lastupdate from @hyp_function where $archive = 0");
        List<Trackable> result = jdbcTemplate(1000).query(sql, (rs, i) -> new Trackable(
                rs.getInt(1), //NOSONAR
                rs.getString(2), //NOSONAR
                rs.getTimestamp(3) //NOSONAR
        ));

        log.debug("leave getAllLastUpdates, size={}, time={}", result.size(), System.currentTimeMillis() - t);
        return result;
    }

    /**
     * Lists non-archived head rows as plain Function objects without implementation body or
     * arguments.
     */
    public List<Function> getAllHeads() {
        return jdbcTemplate(500).query(dialect.parse(
                " select id, implementation_id, $name, $type, lastupdate, regionversion_id from @hyp_function where head = 1 and $archive = 0"),
                (rs, i) -> {
                    int id = rs.getInt("id"); //NOSONAR
                    int implId = rs.getInt("implementation_id"); //NOSONAR
                    String name = dialect.getString(rs, "name"); //NOSONAR
                    String type = dialect.getString(rs, "type"); //NOSONAR
                    Date lastupdate = dialect.getTimestamp(rs, "lastupdate"); //NOSONAR
                    int rvid = rs.getInt("regionversion_id"); //NOSONAR
                    return new Function(id, implId, name, type, lastupdate, rvid);
                });
    }

    private void append(String line, StringBuilder sb) {
        sb.append(line);
    }

    private void append(String line, StringBuilder sb, boolean condition) {
        if (condition) {
            append(line, sb);
        }
    }

    /**
     * Matches formal arguments on the function's implementation id; the query filters neither head
     * nor archive, so every row with this name contributes its arguments.
     */
    public List<String> getArgumentsForFunction(String functionCode) {
        return jdbcTemplate().query(dialect.parse(createSqlForFunctionArguments()),
                (rs, i) -> dialect.getString(rs, "name"), //NOSONAR
                functionCode);
    }

    private String createSqlForFunctionArguments() {
        return "select fa.$name" +
                " from @functionformalargument fa" +
                " inner join @hyp_function f on fa.function_id = f.implementation_id" +
                " where f.$name=?";
    }

    private Map<String, String> getArgumentToType(int functionId, String args) {
        String[] argsArray = EngineUtil.split(EngineUtil.trimAllWhitespace(args), ',');
        Map<String, String> argsTypes = new LinkedHashMap<>(argsArray.length);
        // Returning early avoids building an "in ()" clause, which is invalid SQL.
        if (argsArray.length == 0) {
            return argsTypes;
        }
        // The placeholder list grows with the argument count, for example three arguments give "in
        // (?,?,?)".
        String sqlSb = "select fa.$name, fa.$datatype" +
                " from @functionformalargument fa" +
                " where fa.$function_id=? and fa.$name in (" +
                StringUtils.repeat("?", ",", argsArray.length) +
                ")" +
                " order by fa.$ordercolumn";
        // argsArray goes in as a single nested Object[]; MiniJdbcTemplate.bindParam expands such
        // arrays into consecutive placeholders. The map is filled in the table's order column, and
        // declared names without a matching row are simply absent.
        jdbcTemplate().query(dialect.parse(sqlSb),
                rs -> argsTypes.put(dialect.getString(rs, "name"), dialect.getString(rs, "datatype")), //NOSONAR
                functionId, argsArray);
        return argsTypes;
    }
}
