/*
 * Loads function definitions from the function and implementation tables and builds a typed
 * function object chosen by the implementation's type column. A single-function lookup builds its
 * SQL from two choices: whether a version number is given and whether a work session id is
 * non-zero. It binds arguments in the same order as the placeholders. After a hit, a second query
 * maps each declared argument name to its datatype. The other methods serve change tracking and
 * listing: the newest update time, id/name/timestamp triples of non-archived rows, all head rows,
 * and argument names for a function code.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.core.datasource.FunctionDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.model.FlowFunction;
import io.oblevik.runtime.model.Function;
import io.oblevik.runtime.model.GroovyFunction;
import io.oblevik.runtime.model.PythonFunction;
import io.oblevik.runtime.model.RhinoFunction;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sync.Trackable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FunctionJdbcDao extends BaseDao implements FunctionDao {

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public FunctionJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
    }

    /**
     * A sid of 0 selects the head row; any other sid selects the row of that work session instead.
     * A null version drops the version-number filter and accepts rows whose region version is
     * missing or active. For example, code "calc" with version null and sid 7 binds ["calc", 7].
     */
    @Override
    public Function getFunction(final String code, final String version, final int sid) {
        log.debug("enter getFunction, code={}, ver={}, sid={}", code, version, sid);
        boolean head = isHead(sid);
        final boolean ver = isVersion(version);
        final String sql = createSelect(ver, head);
        log.trace("using sql: {}", sql);
        final List<Object> args = bindArguments(code, version, sid, head, ver);
        Function f = getOne(jdbcTemplate(), sql,
                (rs, rowNum) -> mapResultToFunction(rs), args.toArray());

        // Argument types are fetched only when the implementation lists arguments; a blank list
        // leaves the map unset.
        if(f != null && StringUtils.isNotBlank(f.getArgs())) {
            Map<String, String> argumentToType = getArgumentToType(f.getImplId(), f.getArgs());
            f.setArgumentToType(argumentToType);
        }

        log.debug("leave getFunction, found={}", f);

        return f;
    }

    /**
     * An unknown type logs a warning and yields null. getOne then returns that null as its single
     * row, so getFunction reports it as not found.
     */
    private Function mapResultToFunction(ResultSet rs) throws SQLException {
        String name = rs.getString("fname");
        String type = rs.getString("itype");
        int id = rs.getInt("fid");
        int implId = rs.getInt("iid");
        Date lastUpdate = rs.getTimestamp("flast");
        String arguments = rs.getString("ia");
        String body = rs.getString("ib");
        FunctionLogLevel logLevel = FunctionLogLevel.ofNullable(rs.getString("log_level"));

        if(FunctionType.RHINO.isEqualTo(type)) {
            return new RhinoFunction(id, implId, name, arguments, body, lastUpdate, logLevel);
        } else if(FunctionType.GROOVY.isEqualTo(type)) {
            return new GroovyFunction(id, implId, name, arguments, body, lastUpdate, logLevel);
        } else if(FunctionType.PYTHON.isEqualTo(type)) {
            return new PythonFunction(id, implId, name, arguments, body, lastUpdate, logLevel);
        } else if(FunctionType.FLOW.isEqualTo(type)) {
            // Flow functions are built without the argument string, which the other three types
            // take.
            return new FlowFunction(id, implId, name, body, lastUpdate, logLevel);
        } else {
            log.warn("unsupported function type: {}", type);
        }
        return null;
    }

    /**
     * The order must match createSelect: code for the name filter, then version, then sid, because
     * both place their optional terms in that order.
     */
    private List<Object> bindArguments(final String code, final String version, final int sid, boolean head, final boolean ver) {
        List<Object> args = new ArrayList<>();
        args.add(code);
        if(ver) {
            args.add(version);
        }
        if(!head) {
            args.add(sid);
        }
        return args;
    }

    private boolean isVersion(final String version) {
        return version != null;
    }

    private boolean isHead(final int sid) {
        return sid == 0;
    }

    /**
     * Both branches share the select list and the name and archive filters. The versioned branch
     * inner-joins region version to match an exact version number. The other branch left-joins it,
     * so functions without a region version still match. Exactly one of the head and session
     * clauses is appended. Each fragment starts with a space because fragments are joined without
     * separators.
     */
    private String createSelect(final boolean version, final boolean head) {
        StringBuilder sb = new StringBuilder();

        if(version) {
            append(" select", sb);
            append("   f.id as fid, f.$name as fname, f.lastupdate as flast, f.log_level,", sb);
            append("   impl.id as iid, impl.$type as itype, impl.args as ia, impl.body as ib", sb);
            append(" from @hyp_function f", sb);
            append("   inner join @functionimpl impl on f.implementation_id = impl.id", sb);
            append("   inner join @regionversion rv on f.regionversion_id = rv.id", sb);
            append(" where f.$name = ?", sb);
            append("   and f.$archive = 0", sb);
            append("   and rv.versionnumber = ?", sb);
            append("   and f.head = 1", sb, head);
            append("   and f.worksessionid = ?", sb, !head);
        } else {
            append(" select", sb);
            append("   f.id as fid, f.$name as fname, f.lastupdate as flast, f.log_level,", sb);
            append("   impl.id as iid, impl.$type as itype, impl.args as ia, impl.body as ib", sb);
            append(" from @hyp_function f", sb);
            append("   inner join @functionimpl impl on f.implementation_id = impl.id", sb);
            append("   left join @regionversion rv on f.regionversion_id = rv.id", sb);
            append(" where f.$name = ?", sb);
            append("   and f.$archive = 0", sb);
            append("   and (rv.active is null or rv.active = 1)", sb);
            append("   and f.head = 1", sb, head);
            append("   and f.worksessionid = ?", sb, !head);
        }
        return dialect.parse(sb.toString());
    }

    @Override
    public Date getMaxLastUpdate() {
        final String sql = this.dialect.parse("select max(lastupdate) from @hyp_function");
        return jdbcTemplate().queryForObject(sql, Date.class);
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        // The start time is used only for the elapsed time in the debug log below.
        long t = System.currentTimeMillis();
        final String sql = this.dialect.parse("select id, $name, lastupdate from @hyp_function where $archive = 0");
        // Uses fetch size 1000 because this reads every non-archived function row.
        final List<Trackable> result = jdbcTemplate(1000).query(sql,
                (rs, i) -> new Trackable(rs.getInt(1), rs.getString(2), rs.getTimestamp(3)));
        log.debug("leave getAllLastUpdates, size={}, time={}", result.size(), System.currentTimeMillis() - t);
        return result;
    }

    @Override
    public List<Function> getAllHeads() {
        // Returns Function objects built from function-table columns only, without the
        // implementation body or argument list.
        return jdbcTemplate(500).query(
                dialect.parse(" select id, implementation_id, $name, $type, lastupdate, regionversion_id from @hyp_function where head = 1 and $archive = 0"),
                (rs, i) -> {
                    int id = rs.getInt("id");
                    int implId = rs.getInt("implementation_id");
                    String name = dialect.getString(rs, "name");
                    String type = dialect.getString(rs, "type");
                    Date lastupdate = dialect.getTimestamp(rs, "lastupdate");
                    int rvid = rs.getInt("regionversion_id");
                    return new Function(id, implId, name, type, lastupdate, rvid);
                });
    }

    private void append(final String line, StringBuilder sb) {
        sb.append(line);
    }

    /**
     * Appends the fragment only when the condition holds, which lets createSelect list the head
     * and session clauses side by side.
     */
    private void append(final String line, StringBuilder sb, final boolean condition) {
        if(condition) {
            append(line, sb);
        }
    }

    /**
     * Formal arguments are matched through the function's implementation id, not its own id, and
     * no ordering is applied.
     */
    @Override
    public List<String> getArgumentsForFunction(String functionCode) {
        return jdbcTemplate().query(dialect.parse(createSqlForFunctionArguments()),
                (rs, i) -> dialect.getString(rs, "name"), functionCode);
    }

    private String createSqlForFunctionArguments() {
        return "select fa.$name from @functionformalargument fa " +
                "inner join @hyp_function f on fa.function_id = f.implementation_id where f.$name=?";
    }

    /**
     * Example: args " a, b " is stripped of whitespace and split into [a, b], giving "in (?,?)".
     * The bind list is functionId followed by the whole array, which MiniJdbcTemplate expands into
     * consecutive placeholders. The map keeps ordercolumn order, not the order in args, and names
     * absent from the table are left out.
     */
    private Map<String, String> getArgumentToType(int functionId, String args) {
        String[] argsArray = EngineUtil.split(EngineUtil.trimAllWhitespace(args), ',');
        Map<String, String> argsTypes = new LinkedHashMap<>(argsArray.length);
        // Returning early avoids building an "in ()" clause with no placeholders.
        if(argsArray.length == 0) return argsTypes;

        StringBuilder sqlSb = new StringBuilder()
                .append("select fa.$name, fa.$datatype from @functionformalargument fa ")
                .append("where fa.$function_id=? and fa.$name in (")
                .append(StringUtils.repeat("?", ",", argsArray.length))
                .append(") order by fa.$ordercolumn");

        jdbcTemplate().query(dialect.parse(sqlSb.toString()),
                rs -> argsTypes.put(dialect.getString(rs, "name"), dialect.getString(rs, "datatype")),
                        functionId, argsArray);

        return argsTypes;
    }
}
