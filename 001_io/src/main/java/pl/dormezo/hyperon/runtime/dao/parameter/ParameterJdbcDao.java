/*
 * Loads parameter definitions from a relational store over JDBC. getParameter reads the metadata
 * row, then the parameter's levels. For a slave it also resolves the master, loads the master's
 * levels and attaches a LevelMapper. For a cacheable parameter it then loads the whole matrix,
 * either from the entry table or through the external executor. findEntries instead queries
 * matching rows on demand from given input level values, and the remaining methods return
 * timestamps, names and headers. SQL text uses $ and @ markers and always goes through
 * dialect.parse before it runs.
 */
package pl.dormezo.hyperon.runtime.dao.parameter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.UnknownParameterException;
import org.tordetra.engine.core.parameter.MatchMode;
import org.tordetra.engine.core.parameter.ParameterEntry;

import pl.dormezo.hyperon.runtime.alias.LevelMapper;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.VersionInterceptor;
import pl.dormezo.hyperon.runtime.dao.BaseDao;
import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.dao.util.RowMapper;
import pl.dormezo.hyperon.runtime.decoder.MpDecodingStrategy;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.helper.uid.Uid;
import pl.dormezo.hyperon.runtime.helper.uid.UidParser;
import pl.dormezo.hyperon.runtime.model.MpParameterEntry;
import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.model.ParameterLevel;
import pl.dormezo.hyperon.runtime.provider.external.ExtSqlExecutor;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.hyperon.runtime.sync.Trackable;

@SuppressWarnings({"PMD.GodClass"})
public class ParameterJdbcDao extends BaseDao {
    private static final Logger log = LoggerFactory.getLogger(ParameterJdbcDao.class);
    // 1-based JDBC column indexes of level1 to level8 in the matrix select, read in that order
    // into the entry's cell array.
    private static final int IX1 = 1;
    private static final int IX2 = 2;
    private static final int IX3 = 3;
    private static final int IX4 = 4;
    private static final int IX5 = 5;
    private static final int IX6 = 6;
    private static final int IX7 = 7;
    private static final int IX8 = 8;

    // Fetch size for reads that can return many rows: full matrices, the last-update list and all
    // heads.
    private static final int MATRIX_FETCH_SIZE = 500;

    private final MpHelper helper = new MpHelper();
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
    // Null when built with the two-argument constructor; fetchMatrixStd then skips cascading
    // reference detection.
    private final MpDecodingStrategy decodingStrategy;
    private final ExtSqlExecutor extSqlExecutor;
    // Set only through setInterceptor and read only in prepareSlave when no master id is given, so
    // it must be set before such slaves are loaded.
    private VersionInterceptor interceptor;

    public ParameterJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor, MpDecodingStrategy decodingStrategy,
                            ExtSqlExecutor extSqlExecutor) {
        super(dataSource, connectionInterceptor);
        // Queries below that call jdbcTemplate() without a size rely on this default of 100 rows
        // per fetch.
        this.setDefaultFetchSize(100);
        this.decodingStrategy = decodingStrategy;
        this.extSqlExecutor = extSqlExecutor;
    }

    public ParameterJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        this(dataSource, connectionInterceptor, null, null);
    }

    // A master id of 0 makes prepareSlave find the master by the slave's master name instead of by
    // id.
    public Parameter getParameter(String code, String ver, int sid) {
        return getParameter(code, ver, sid, 0);
    }

    // Returns null when no metadata row matches. Levels are loaded and postprocessed before the
    // slave and matrix steps, because the level mapper and the entries built in fetchMatrixStd
    // both depend on them.
    public Parameter getParameter(String code, String ver, int sid, int mid) {
        log.debug("enter getParameter, param={}, ver={}, sid={}, mid={}", code, ver, sid, mid);
        long t = System.currentTimeMillis();

        // fetch parameter metadata
        Parameter p = fetchParameter(code, ver, sid, 0);

        if (p == null) {
            return null;
        }

        // fetch parameter levels
        fetchLevels(p);
        p.postprocess();

        // is a slave?
        if (p.isSlave()) {
            prepareSlave(p, mid);
        }

        // fetch matrix
        if (p.isCacheable()) {
            fetchMatrix(p);
        }

        log.debug("leave getParameter, time={}, p={}", (System.currentTimeMillis() - t), p);
        return p;
    }

    // With mid > 0 the master is read by id; otherwise the slave's master name is decorated by the
    // interceptor and parsed as a uid. A missing master raises UnknownParameterException. Setting
    // the slave's mid makes fetchMatrixStd read the master's entry rows.
    private void prepareSlave(Parameter slave, int mid) {
        Parameter m;
        if (mid > 0) {
            // load master by mid
            log.debug("loading master metadata by pid:  {}", mid);
            m = fetchParameter(mid);
        } else {
            // load master metadata using perspective
            log.debug("loading master metadata using perspective...");
            String masterUid = slave.getMasterName();
            masterUid = interceptor.decorateParameterUid(masterUid);
            log.debug("using master uid: {}", masterUid);
            m = fetchParameter(masterUid);
        }
        log.debug("loaded master: {}", m);
        if (m == null) {
            log.info("failed to load master {} for slave = {}", slave.getMasterName(), slave.getName());
            throw new UnknownParameterException("master not found for slave: " + slave.getName());
        }

        // fetch master levels
        fetchLevels(m);

        // create level mapper
        m.postprocess();
        LevelMapper levelMapper = new LevelMapper(m, slave);
        slave.setLevelMapper(levelMapper);
        slave.setMid(m.getId());
    }

    // Bind arguments are pushed in the same order as the placeholders createParamSelect emits. For
    // example, code "X", ver "2" and sid 7 give [X, 2, 7] for name, versionnumber and
    // worksessionid. A sid of 0 means the head row, so no sid is bound, and a non-zero pid
    // replaces all the other arguments.
    private Parameter fetchParameter(String code, String ver, int sid, int pid) {
        boolean bypid = (pid != 0);
        boolean head = (sid == 0);
        boolean version = (ver != null);

        String sql = createParamSelect(ver, sid, pid);
        log.trace("using sql: {}", sql);

        List<Object> list = new ArrayList<>();
        if (bypid) {
            list.add(pid);
        } else {
            list.add(code);
            if (version) {
                list.add(ver);
            }
            if (!head) {
                list.add(sid);
            }
        }
        Object[] args = list.toArray();
        // getOne yields null for no row and throws for more than one row.
        return getOne(sql, args, (rs, rowNum) -> {
            Parameter row = new Parameter();
            row.setId(rs.getInt("id"));
            row.setName(dialect.getString(rs, "name"));
            row.setCacheable(dialect.getBoolean(rs, "cacheable"));
            row.setDictionary(dialect.getBoolean(rs, "dictionary"));
            row.setNullable(dialect.getBoolean(rs, "nullable"));
            row.setSortText(dialect.getString(rs, "sort"));
            row.setLastUpdate(dialect.getTimestamp(rs, "lastupdate"));
            row.setDigest(rs.getString("digest"));
            row.setSlave(rs.getBoolean("slave"));
            row.setMasterName(rs.getString("mastername"));
            row.setDistinct(rs.getBoolean("distinct_flag"));
            //external param
            row.setExternalSource(rs.getBoolean("external_source"));
            // The external query and data source columns are read only for external parameters;
            // otherwise those fields stay unset.
            if (row.isExternalSource()) {
                row.setExternalInMemQuery(rs.getString("external_inmem_query"));
                row.setExternalNonMemQuery(rs.getString("external_nonmem_query"));
                row.setExternalDataSource(rs.getString("external_datasource"));
            }
            row.setAutoRefresh(rs.getBoolean("auto_refresh"));
            row.setAutoRefreshPeriod(rs.getString("auto_refresh_period"));
            // internal
            row.setLoadedNow();

            return row;
        });
    }

    private Parameter fetchParameter(int pid) {
        return fetchParameter(null, null, 0, pid);
    }

    // Splits a uid into code, version, sid and mid; a non-zero mid from the uid makes the lookup
    // go by id alone.
    private Parameter fetchParameter(String parameterUid) {
        Uid uid = UidParser.parseUid(parameterUid);
        return fetchParameter(uid.getCode(), uid.getVersion(), uid.getSid(), uid.getMid());
    }

    // Builds one of three select shapes. By pid the query has no further filters. With a version,
    // the inner join keeps only parameters whose region version has that number. Otherwise, the
    // left join also admits parameters with no region version, or only an active one. The head and
    // work-session filters are mutually exclusive on sid.
    private String createParamSelect(String ver, int sid, int pid) {
        StringBuilder sb = new StringBuilder();

        boolean bypid = (pid != 0);
        boolean head = (sid == 0);
        boolean version = (ver != null);

        sb.append(" select")
                .append("    p.id, p.$name, p.$cacheable, p.$nullable, p.$dictionary, p.$sort, p.lastupdate, " +
                        "p.slave, p.mastername, p.distinct_flag, p.digest, " +
                        "   p.external_source, p.external_inmem_query, p.external_nonmem_query, p.external_datasource, " +
                        "   p.auto_refresh, p.auto_refresh_period");

        if (bypid) {
            append(" from @parameter p", sb);
            append("   left join @regionversion rv on p.regionversion_id = rv.id", sb);
            append(" where p.id = ?", sb);
        } else if (version) {
            append(" from @parameter p", sb);
            append("   inner join @regionversion rv on p.regionversion_id = rv.id", sb);
            append(" where p.$name = ?", sb);
            append("   and rv.versionnumber = ?", sb);
            append("   and p.head = 1", sb, head);
            append("   and p.worksessionid = ?", sb, !head);
            append("   and p.$archive = 0", sb);
        } else {
            append(" from @parameter p", sb);
            append("   left join @regionversion rv on p.regionversion_id = rv.id", sb);
            append(" where p.$name = ?", sb);
            append("   and (rv.active is null or rv.active = 1)", sb);
            append("   and p.head = 1", sb, head);
            append("   and p.worksessionid = ?", sb, !head);
            append("   and p.$archive = 0", sb);
        }

        return dialect.parse(sb.toString());
    }

    // A fetch size of 1 suits lookups expected to return one row; the exception message carries
    // the SQL so the offending lookup can be identified.
    private <T> T getOne(String sql, Object[] args, RowMapper<T> mapper) {
        List<T> result = jdbcTemplate(1).query(sql, args, mapper);
        if (result.size() == 1) {
            return result.get(0);
        } else if (result.isEmpty()) {
            return null;
        } else {
            throw new HyperonRuntimeException("Too many records found for sql: \n" + sql);
        }
    }

    private void append(String line, StringBuilder sb) {
        sb.append(line);
    }

    // Lets the select builders add optional clauses inline without if blocks.
    private void append(String line, StringBuilder sb, boolean condition) {
        if (condition) {
            append(line, sb);
        }
    }

    // Reads levels where the parameter is on either the in or the out side, which is why pid is
    // bound twice. Rows arrive ordered by leveltype and then orderno, so addLevel sees them in
    // that order. Each row with leveltype "input" raises the input level count by one.
    private void fetchLevels(Parameter p) {
        long pid = p.getId();
        String sql = dialect.parse(" select id, leveltype, orderno, $code, $type, matcher, reverse_matcher, $property, levelcreator, union_flag, $array_flag, $external_flag from @parameterlevel where parameter_id_in = ? or parameter_id_out = ? order by leveltype, orderno");
        jdbcTemplate().query(sql, rs -> {
            int id = rs.getInt("id");
            String levelType = rs.getString("leveltype");
            int orderNo = rs.getInt("orderno");
            String code = dialect.getString(rs, "code");
            String type = dialect.getString(rs, "type");
            String matcher = dialect.getString(rs, "matcher");
            boolean reverseMatcher = dialect.getBoolean(rs, "reverse_matcher");
            String property = dialect.getString(rs, "property");
            String levelCreator = rs.getString("levelcreator");
            boolean union = rs.getBoolean("union_flag");
            boolean array = dialect.getBoolean(rs, "array_flag");
            boolean ext = dialect.getBoolean(rs, "external_flag");

            ParameterLevel parameterLevel = new ParameterLevel();
            parameterLevel.setId(id);
            parameterLevel.setOrderNo(orderNo);
            parameterLevel.setName(code);
            parameterLevel.setType(type);
            parameterLevel.setMatcher(matcher);
            parameterLevel.setReverseMatcher(reverseMatcher);
            parameterLevel.setMatchMode(union ? MatchMode.UNION : MatchMode.STANDARD);
            parameterLevel.setArray(array);
            parameterLevel.setExternal(ext);
            // An explicit levelcreator wins; otherwise a property becomes "prop:" plus the
            // property, and with neither the level has no creator.
            if (levelCreator != null) {
                parameterLevel.setLevelCreator(levelCreator);
            } else if (property != null) {
                parameterLevel.setLevelCreator("prop:" + property);
            }

            p.addLevel(parameterLevel);
            if (levelType.equals("input")) {
                p.setInputLevels(p.getInputLevels() + 1);
            }

        }, pid, pid);
    }

    // External parameters delegate the whole matrix load to the external executor; all others read
    // the entry table.
    private void fetchMatrix(Parameter p) {
        if (p.isExternalSource()) {
            fetchMatrixExt(p);
        } else {
            fetchMatrixStd(p);
        }
    }

    private void fetchMatrixStd(Parameter p) {
        long pid = p.getId();
        // A slave reads its master's rows: for example, a slave with id 40 and mid 12 queries
        // parameter_id = 12, while a non-slave with mid 0 uses its own id.
        long mid = (p.getMid() > 0) ? p.getMid() : pid;

        jdbcTemplate(MATRIX_FETCH_SIZE).query(dialect.parse(" select level1, level2, level3, level4, level5, level6, level7, level8  from @parameterentry #ix_pe_pid where parameter_id = ?"), rs -> {
            // Each cell passes through helper.unify before the entry is built.
            String[] levels = {str(rs, IX1), str(rs, IX2), str(rs, IX3), str(rs, IX4),
                    str(rs, IX5), str(rs, IX6), str(rs, IX7), str(rs, IX8)};
            MpParameterEntry e;
            LevelMapper mapper = p.getLevelMapper();
            // A mapper that is not identical rearranges the master's cells to the slave's levels;
            // otherwise entries are built straight from the parameter.
            if (mapper != null && mapper.isNotIdentical()) {
                e = helper.createEntry(mapper, levels);
            } else {
                e = helper.createEntry(p, levels);
            }

            // Entries are interned before they are added, and each one is checked for cascading
            // references when a decoding strategy is present.
            e.intern();
            if (decodingStrategy != null) {
                decodingStrategy.detectCascadingRefs(p, e);
            }

            p.addEntry(e);
        }, mid);

        log.debug("leave fetchMatrix, pid={}, mid={}, size={}", pid, mid, p.getEntries().size());
    }

    private void fetchMatrixExt(Parameter p) {
        extSqlExecutor.fetchMatrixExt(p);
    }

    // Adds one condition per input level after helper.toDatabaseColumns converts the values. For
    // example, columns [["A"], [null], ["B","C"]] give "and level1 = ? and level2 is null and
    // level3 in(?, ?)" with args [pid, "A", ["B","C"]]. A single value on the last level uses like
    // instead of =. The cells go straight to helper.createEntry without unify.
    public Collection<ParameterEntry> findEntries(int pid, String[][] inputLevels) {
        if (log.isTraceEnabled()) {
            log.trace("enter findEntries, pid={}, levels={}", pid, Arrays.toString(inputLevels));
        }
        long t = System.currentTimeMillis();

        List<Object> args = new ArrayList<>();
        args.add(pid);

        String[][] c = helper.toDatabaseColumns(inputLevels);
        StringBuilder sb = new StringBuilder(200);
        sb.append(" select level1, level2, level3, level4, level5, level6, level7, level8");
        sb.append(" from @parameterentry");
        sb.append(" where parameter_id = ?");
        for (int i = 0; i < c.length; i++) {
            String[] levelArgs = c[i];
            boolean last = (i == c.length - 1);

            // Null values are dropped first, so a level holding only nulls becomes an "is null"
            // condition.
            levelArgs = Stream.of(levelArgs).filter(Objects::nonNull).toArray(String[]::new);
            if (levelArgs.length == 0) {
                sb.append(isNullCondition(i));
            } else {
                sb.append(createLevelSQLStatement(i, last, levelArgs.length));
                // One value is bound as a plain string; several are added as a single array
                // element.
                args.add(convertLogicArgsToSQLArgs(levelArgs));
            }
        }
        String sql = dialect.parse(sb.toString());
        log.trace("using sql: {}", sql);

        List<ParameterEntry> result = new ArrayList<>();
        jdbcTemplate(50).query(sql, args.toArray(), (rs) -> {
            String[] cells = {rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)};
            result.add(helper.createEntry(cells));
        });

        log.trace("leave findEntries, size={}, time={}", result.size(), (System.currentTimeMillis() - t));
        return result;
    }

    private String isNullCondition(int i) {

        return String.format(" and level%d is null", (i + 1));
    }

    // Unwraps a one-element array so that a single value binds as a scalar.
    private Object convertLogicArgsToSQLArgs(String[] levelArgs) {
        if (levelArgs.length == 1) {
            return levelArgs[0];
        }
        return levelArgs;
    }

    // Level numbers are 1-based in column names, so index 0 becomes level1.
    private String createLevelSQLStatement(int i, boolean last, int multipleArgs) {
        if (multipleArgs > 1) {
            return String.format(" and level%d in(%s)", (i + 1), generateQuestionMarks(multipleArgs));
        }
        return String.format(" and level%d %s ?", (i + 1), (last ? "like" : "="));
    }

    // For example, 3 yields "?, ?, ?".
    private String generateQuestionMarks(int multipleArgs) {
        return IntStream.range(0, multipleArgs).mapToObj(k -> "?").collect(Collectors.joining(", "));
    }

    // Takes the maximum over every parameter row with no archive or head filter; SQL max over no
    // rows is null.
    public Date getMaxLastUpdate() {
        return jdbcTemplate(1).queryForObject(dialect.parse("select max(lastupdate) from @parameter"), Date.class);
    }

    // Developer mode also counts non-head rows; both forms leave out archived rows.
    public Date getMaxLastUpdate(boolean developerMode) {
        String sql = (developerMode) ?
                ("select max(lastupdate) from @parameter where archive = 0") :
                ("select max(lastupdate) from @parameter where archive = 0 and head = 1");

        return jdbcTemplate(1).queryForObject(dialect.parse(sql), Date.class);
    }

    // Returns one Trackable per matching row, built from id, name and lastupdate, with the same
    // developer-mode filter as getMaxLastUpdate(boolean).
    public List<Trackable> getAllLastUpdates(boolean developerMode) {
        long t = System.currentTimeMillis();

        String sql = (developerMode) ?
                ("select id, $name, lastupdate from @parameter where archive = 0") :
                ("select id, $name, lastupdate from @parameter where archive = 0 and head = 1");

        List<Trackable> result = jdbcTemplate(MATRIX_FETCH_SIZE).query(dialect.parse(sql),
                (rs, i) -> new Trackable(rs.getInt(1), rs.getString(2), rs.getTimestamp(3)));

        log.debug("leave getAllLastUpdates, size={}, time={}", result.size(), (System.currentTimeMillis() - t));

        return result;
    }

    public List<String> getNamesByRegionsInProfiles(Map<String, List<String>> profileToRegions) {
        List<String> result = new ArrayList<>();

        GetNamesByRegionsInProfilesQueryBuilder queryBuilder = new GetNamesByRegionsInProfilesQueryBuilder();
        // The builder returns the query text and its bind values as a pair, and the values are
        // bound in list order.
        MutablePair<String, List<Object>> queryAndParams = queryBuilder.build(profileToRegions);
        String query = queryAndParams.getLeft();
        List<Object> params = queryAndParams.getRight();

        // Collects the paramName column of each row in result order, so duplicates in the result
        // are kept.
        jdbcTemplate().query(dialect.parse(query), (rs) -> result.add(dialect.getString(rs, "paramName")), params.toArray());

        return result;
    }

    // Builds lightweight Parameters holding only id, name, last update and region version id, for
    // every non-archived head row.
    public List<Parameter> getAllHeads() {
        String sql = dialect.parse(" select id, $name, lastupdate, regionversion_id from @parameter where head = 1 " +
                "  and $archive = 0");
        return jdbcTemplate(MATRIX_FETCH_SIZE).query(sql, (rs, i) -> {
            Parameter p = new Parameter();
            p.setId(rs.getInt("id"));
            p.setName(dialect.getString(rs, "name"));
            p.setLastUpdate(dialect.getTimestamp(rs, "lastupdate"));
            p.setRegionVersionId(rs.getInt("regionversion_id"));
            return p;
        });
    }

    // The id is not selected but taken from the argument; the method returns null when no row has
    // that id.
    public Parameter getHeader(int pid) {
        return getOne(dialect.parse(" select $name, lastupdate, regionversion_id from @parameter where id = ? "),
                new Object[]{pid}, (rs, i) -> {
                    Parameter p = new Parameter();
                    p.setId(pid);
                    p.setName(dialect.getString(rs, "name"));
                    p.setLastUpdate(dialect.getTimestamp(rs, "lastupdate"));
                    p.setRegionVersionId(rs.getInt("regionversion_id"));
                    return p;
                });
    }

    // Reads a matrix cell by column index and normalises it with helper.unify.
    private String str(ResultSet rs, int index) throws SQLException {
        return helper.unify(rs.getString(index));
    }

    // Must be called before loading a slave without a master id, since prepareSlave calls the
    // interceptor in that case.
    public void setInterceptor(VersionInterceptor interceptor) {
        this.interceptor = interceptor;
    }
}
