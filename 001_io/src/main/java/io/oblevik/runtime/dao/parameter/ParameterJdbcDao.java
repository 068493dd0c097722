/*
 * Loads parameter definitions over JDBC: the parameter row, its levels and, for cacheable ones,
 * the full entry matrix, plus lookups of single entries and update timestamps. getParameter drives
 * the main path: fetchParameter reads the row, fetchLevels attaches levels, postprocess runs, then
 * a slave is bound to its master through a LevelMapper, a link redirects the matrix id, and
 * fetchMatrix picks the external, AI-model or standard loader. All SQL text carries $, @ and #
 * markers and goes through the shared dialect's parse before execution. The setter-injected
 * interceptor must be present before a slave is loaded without an explicit master id.
 */
package io.oblevik.runtime.dao.parameter;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.dao.BaseDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.RowMapper;
import io.oblevik.runtime.decoder.MpDecodingStrategy;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.helper.uid.Uid;
import io.oblevik.runtime.helper.uid.UidParser;
import io.oblevik.runtime.model.MpParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sync.Trackable;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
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

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;

import static java.lang.System.currentTimeMillis;

@Slf4j
public class ParameterJdbcDao  extends BaseDao implements ParameterDao {

    /**
     * IX1 to IX8 are the 1-based JDBC column indexes of level1 to level8 in the entry selects of
     * fetchMatrixStd and findEntries.
     */
    private static final int IX1 = 1;
    private static final int IX2 = 2;
    private static final int IX3 = 3;
    private static final int IX4 = 4;
    private static final int IX5 = 5;
    private static final int IX6 = 6;
    private static final int IX7 = 7;
    private static final int IX8 = 8;
    /**
     * Fetch size hint used when streaming a whole entry matrix in fetchMatrixStd.
     */
    private static final int MATRIX_FETCH_SIZE = 500;

    /**
     * Shared by fetchMatrixStd, findEntries and str to map levels to columns, build entries and
     * unify cell values.
     */
    private final MpHelper helper = new MpHelper();
    /**
     * Obtained once per instance from the registry; every query in this class is parsed and read
     * through it.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
    private final MpDecodingStrategy decodingStrategy;
    private final ExtSqlExecutor extSqlExecutor;
    /**
     * Used only by prepareSlave to decorate the master name when no master id is given, so it must
     * be set before such a slave is loaded.
     */
    @Setter
    private VersionInterceptor interceptor;
    /**
     * Supplies the loadedAt stamp of each row built by fetchParameter; the setter allows replacing
     * the system clock.
     */
    @Setter
    private Clock clock = new SystemClock();

    public ParameterJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor,
                            MpDecodingStrategy decodingStrategy, ExtSqlExecutor extSqlExecutor) {
        super(dataSource, connectionInterceptor);
        setDefaultFetchSize(DEFAULT_FETCH_SIZE);
        this.decodingStrategy = decodingStrategy;
        this.extSqlExecutor = extSqlExecutor;
    }

    /**
     * Leaves decodingStrategy and extSqlExecutor null, so fetchMatrixStd skips cascading-reference
     * detection.
     */
    public ParameterJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        this(dataSource, connectionInterceptor, null ,null);
    }


    @Override
    public Parameter getParameter(String code, String ver, int sid) {
        // A zero mid makes prepareSlave locate a slave's master through its decorated master name
        // instead of by id.
        return getParameter(code, ver, sid, 0);
    }

    @Override
    public Parameter getParameter(String code, String ver, int sid, int mid) {
        log.debug("enter getParameter, param={}, ver={}, sid={}, mid={}", code, ver, sid, mid);
        long t = currentTimeMillis();
        // The last argument is a parameter id; passing 0 selects the lookup by code, version and
        // sid, while mid is kept only for prepareSlave.
        Parameter p = fetchParameter(code, ver, sid, 0);
        // param not found?
        if (p == null) {
            return null;
        }
        // param found
        fetchLevels(p);
        p.postprocess();
        // Slave and link handling must come before fetchMatrix, because fetchMatrixStd reads the
        // level mapper and mid that these steps set.
        if(p.isSlave()){
            prepareSlave(p, mid);
        }
        // This runs after prepareSlave, so for a parameter that is both slave and link the linked
        // id replaces the master's matrix id.
        if(p.isLink()){
            p.setMid(p.getLinkedParamId());
        }
        // Non-cacheable parameters are returned without entries.
        if(p.isCacheable()){
             fetchMatrix(p);
        }
        log.debug("leave getParameter, time={}, p={}", currentTimeMillis()-t, p);
        return p;
    }

    private void prepareSlave(Parameter slave, int mid){
        Parameter master;
        // A positive mid fetches the master directly by id; otherwise the slave's master name,
        // decorated by the interceptor, is parsed as a Uid into code, version, sid and mid.
        if(mid>0){
            log.debug("loading master metadata by pid:  {}", mid);
            master = fetchParameter(mid);
        }else{
            log.debug("loading master metadata using perspective...");
            String masterUid = slave.getMasterName();
            masterUid = interceptor.decorateParameterUid(masterUid);
            log.debug("using master uid: {}", masterUid);
            master = fetchParameter(masterUid);
        }
        log.debug("loaded master: {}", master);
        // Unlike a missing parameter, which getParameter reports as null, a missing master is an
        // error.
        if(master==null){
            log.info("failed to load master {} for slave = {}", slave.getMasterName(), slave.getName());
            throw new UnknownParameterException("master not found for slave: "+slave.getName());
        }
        fetchLevels(master);
        master.postprocess();
        // The master's levels are loaded and postprocessed first so the mapper can pair its levels
        // with the slave's; setting the slave's mid to the master's matrix id makes fetchMatrixStd
        // read the master's entries.
        LevelMapper levelMapper = new LevelMapper(master, slave);
        slave.setLevelMapper(levelMapper);
        slave.setMid(master.getMatrixId());
    }

    private Parameter fetchParameter(String code, String ver, int sid, int pid) {
        boolean bypid = pid!=0;
        boolean head =  sid == 0;
        boolean version = ver != null;

        String sql = createParamSelect(ver, sid, pid); //NOSONAR it cannot be null

        log.trace("using sql: {}", sql);
        List<Object> list = new ArrayList<>();
        // The argument order must follow the placeholder order of createParamSelect. Example: code
        // "X", ver "2", sid 5 gives [X, 2, 5] for name, versionnumber and worksessionid; with sid
        // 0 the sid is left out because the head filter has no placeholder.
        if(bypid){
            list.add(pid);
        }else {
            list.add(code);
            if(version){
                list.add(ver);
            }
            if(!head){
                list.add(sid);
            }
        }
        Object[] args = list.toArray();


        // getOne returns null when no row matches and throws OblevikRuntimeException when more than
        // one matches, so the filters must pin a single parameter row.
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
                    row.setExternalSource(rs.getBoolean("external_source"));
                    row.setAiModelSource(rs.getBoolean("ai_model_source"));
                    row.setEagerReload(rs.getBoolean("eager_reload"));
                    row.setHotswapReload(rs.getBoolean("hotswap_reload"));

                    row.setLinkedParamId(dialect.getInteger(rs, "linked_param_id"));

                    // The external query and data source columns are copied only for
                    // external-source rows and stay unset otherwise.
                    if( row.isExternalSource() ){
                        row.setExternalInMemQuery(rs.getString("external_inmem_query"));
                        row.setExternalNonMemQuery(rs.getString("external_nonmem_query"));
                        row.setExternalDataSource(rs.getString("external_datasource"));
                        row.setExternalFingerprintQuery(rs.getString("external_fingerprint_query"));
                    }

                    row.setAutoRefresh(rs.getBoolean("auto_refresh"));
                    row.setAutoRefreshPeriod(rs.getString("auto_refresh_period"));

                    row.setLoadedAt(clock.getTime());

                    return row;
                });
    }


    private Parameter fetchParameter(int pid){
        return fetchParameter(null, null, 0, pid);
    }

    /**
     * When the parsed Uid carries a nonzero mid, fetchParameter looks up by that id and ignores
     * the code, version and sid.
     */
    private Parameter fetchParameter(String parameterUid){
        Uid uid = UidParser.parseUid(parameterUid);
        return fetchParameter(uid.getCode(), uid.getVersion(), uid.getSid(), uid.getMid());
    }


    // TODO unit tests should be added!!!
    private String createParamSelect(String ver, int sid, int pid) {
        StringBuilder sb = new StringBuilder();
        boolean bypid = pid!=0;
        boolean head =  sid == 0;
        boolean version = ver != null;

        append(" select  " +
                "  p.id, p.$name, p.$cacheable, p.$nullable, p.$dictionary, p.$sort, p.lastupdate, " +
                "p.slave, p.mastername, p.distinct_flag, p.digest, " +
                "  p.external_source, p.external_inmem_query, p.external_nonmem_query, p.external_fingerprint_query, p.external_datasource, " +
                "   p.auto_refresh, p.auto_refresh_period, " +
                "   p.eager_reload, p.hotswap_reload, p.linked_param_id, " +
                "  p.ai_model_source" ,sb);

        if(bypid){
            append(" from @parameter p",sb);
            append("   left join @regionversion rv on p.regionversion_id = rv.id",sb);
            append(" where p.id = ?",sb);
        }else if (version){
            append(" from @parameter p",sb);
            append("   inner join @regionversion rv on p.regionversion_id = rv.id",sb);
            append(" where p.$name = ?",sb);
            append("   and rv.versionnumber = ?",sb);
            append("   and p.head = 1",sb,head);
            append("   and p.worksessionid = ?",sb,!head);
            append("   and p.$archive = 0",sb);
        }else{
            append(" from @parameter p",sb);
            append("   left join @regionversion rv on p.regionversion_id = rv.id",sb);
            append(" where p.$name = ?",sb);
            append("   and (rv.active is null or rv.active = 1)",sb);
            append("   and p.head = 1",sb,head);
            append("   and p.worksessionid = ?",sb,!head);
            append("   and p.$archive = 0",sb);
        }

        // Markers such as $name and @parameter are resolved here, after the whole statement has
        // been assembled.
        return dialect.parse(sb.toString());
    }


    /**
     * The whole result list is read before its size is checked, so a query matching many rows
     * still reads them all before the exception is thrown.
     */
    private <T> T getOne(String sql, Object[] fillParams, RowMapper<T> mapper){
        List<T> result = jdbcTemplate(1).query(sql, fillParams, mapper);
        if(result.size() == 1)
            return result.get(0);
        else if( result.isEmpty())
            return null;

        throw new OblevikRuntimeException("Too many records found for sql: \n"+ sql);
    }

    private void append(String line,StringBuilder sb){
        sb.append(line);
    }

    /**
     * Lets createParamSelect add the head or work-session filter depending on the sid.
     */
    private void append(String line,StringBuilder sb, boolean condition){
        if(condition){
            append(line,sb);
        }
    }





    /**
     * Selects the level rows where the parameter is on either the input or the output side,
     * ordered by level type and then order number, so addLevel receives each type's levels in
     * sequence. An explicit levelcreator wins; otherwise a property "amount" becomes creator
     * "prop:amount"; with neither, no creator is set.
     */
    private void fetchLevels(Parameter p) {
        long pid = p.getId();
        String sql = dialect.parse(" select id, leveltype, orderno, $code, $type, matcher, reverse_matcher, $property, levelcreator, union_flag, $array_flag, $external_flag from @parameterlevel" +
                " where parameter_id_in = ? or parameter_id_out = ?" +
                " order by leveltype, orderno");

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

            if(levelCreator!=null){
                parameterLevel.setLevelCreator(levelCreator);
            }else if (property!=null){
                parameterLevel.setLevelCreator("prop:"+property);
            }

            p.addLevel( parameterLevel );

            // Only rows typed "input" raise the input level count that fetchMatrixStd later passes
            // to intern.
            if( levelType.equals("input")){
                p.setInputLevels( p.getInputLevels() + 1 );
            }
        }, pid, pid);

    }

    /**
     * The external flag is checked first, so a parameter flagged both external and AI-model is
     * loaded through the external executor.
     */
    private void fetchMatrix(Parameter p) {
        if(p.isExternalSource()){
            fetchMatrixExt(p);
        }else if (p.isAiModelSource()){
            fetchAiModel(p);
        }else{
            fetchMatrixStd(p);
        }
    }

    private void fetchMatrixStd(Parameter p) {
        long pid = p.getId();
        // Entries are read under mid when it is positive, set by prepareSlave or by a link;
        // otherwise under the parameter's own id. Example: a slave whose master has matrix id 42
        // reads the entries stored for 42.
        long mid = p.getMid() > 0 ? p.getMid() : pid;
        int inputLevelCnt = p.getInputLevels();

        jdbcTemplate(MATRIX_FETCH_SIZE).query(dialect.parse(" select level1, level2, level3, level4, level5, level6, level7, level8 " +
                " from @parameterentry #ix_pe_pid where parameter_id = ?"), rs -> {
            // Each cell is unified through str before the entry is built.
            String[] levels = new String[] {
                    str(rs, IX1), str(rs, IX2), str(rs, IX3), str(rs, IX4),
                    str(rs, IX5), str(rs, IX6), str(rs, IX7), str(rs, IX8)
            };

            MpParameterEntry e;
            LevelMapper mapper = p.getLevelMapper();
            // The mapper is used only when it reports the master and slave levels as not
            // identical; a missing or identical mapper builds the entry straight from the
            // parameter's levels.
            if(mapper==null || ! mapper.isNotIdentical()){
                e = helper.createEntry(p, levels);
            }else{
                e = helper.createEntry(mapper, levels);
            }
            // The input level count from fetchLevels is passed so the entry knows how many leading
            // cells are inputs.
            e.intern(inputLevelCnt);
            if (decodingStrategy != null) { // param may be cylic - set flags
                decodingStrategy.detectCascadingRefs(p, e);
            }
            p.addEntry(e);
        }, mid);

        log.debug("leave fetchMatrix, pid={}, mid={}, size={}", pid, mid, p.getEntries().size());
    }

    private void fetchMatrixExt(Parameter p) {
        extSqlExecutor.fetchMatrixExt(p);
    }


    /**
     * Each returned row overwrites the file name, upload date and model bytes, so with several
     * rows the last one read remains; with none the fields are left unchanged.
     */
    @Override
    public void fetchAiModel(Parameter p) {
        long parameterId = p.getId();
        jdbcTemplate().query(dialect.parse("select filename, uploaddate, model from @aimodelsource where parameterid = ?"), rs -> {
            String fileName = rs.getString("filename");
            LocalDateTime uploadDate = rs.getTimestamp("uploaddate").toLocalDateTime();
            byte[] model = rs.getBytes("model");
            p.setAiModelFileName(fileName);
            p.setAiModelUploadDate(uploadDate);
            p.setAiModel(model);
        }, parameterId);
        log.debug("Loaded AI model from db for parameter {}", parameterId);
    }

    // TODO limit length of in clauses
    @Override
    public Collection<ParameterEntry> findEntries(int pid, String[][] inputLevels) {
        if(log.isTraceEnabled()){
            log.trace("enter findEntries, pid={}, levels={}", pid, Arrays.toString(inputLevels));
        }
        long t = currentTimeMillis();
        List<Object> args = new ArrayList<>();
        args.add(pid);
        String[][] columns = helper.toDatabaseColumns(inputLevels);
        StringBuilder sb = new StringBuilder(200);
        sb.append(" select level1, level2, level3, level4, level5, level6, level7, level8");
        sb.append(" from @parameterentry");
        sb.append(" where parameter_id = ?");

        for (int i = 0; i < columns.length; i++) {
            String[] levelArgs = columns[i];
            boolean last = i == columns.length - 1;
            levelArgs = Stream.of(levelArgs).filter(Objects::nonNull).toArray(String[]::new);


            if(levelArgs.length == 0){ //TODO MULTIVALUE is null test
                sb.append(isNullCondition(i));
            }else{
                sb.append(createLevelSQLStatement(i, last, levelArgs.length));
                args.add(convertLogicArgsToSQLArgs(levelArgs));
            }
        }

        String sql = dialect.parse(sb.toString());

        log.trace("using sql: {}", sql);
        List<ParameterEntry> result = new ArrayList<>();
        // Cells are passed to createEntry as read, without the unify step that fetchMatrixStd
        // applies.
        jdbcTemplate(50).query(sql, args.toArray(), rs -> {
            String[] cells = new String[] {
                    rs.getString(IX1), rs.getString(IX2), rs.getString(IX3), rs.getString(IX4),
                    rs.getString(IX5), rs.getString(IX6), rs.getString(IX7), rs.getString(IX8)
            };
            result.add(helper.createEntry(cells));

        });

        log.trace("leave findEntries, size={}, time={}", result.size(), currentTimeMillis()-t);
        return result;
    }

    private String isNullCondition(int i){
        // Levels are 1-based in the column names, so index 0 maps to level1.
        return String.format(" and level%d is null", (i+1));
    }

    /**
     * A single value is bound as a plain string; several values are kept together as the array.
     */
    private Object convertLogicArgsToSQLArgs(String[] levelArgs){
        if(levelArgs.length == 1){
            return levelArgs[0];
        }else{
            return levelArgs;
        }
    }

    /**
     * The like operator is used only for the last level and only when it has exactly one value.
     */
    private String createLevelSQLStatement(int i, boolean last, int multipleArgs){
        if(multipleArgs > 1){
            return String.format(" and level%d in(%s)", (i+1), generateQuestionMarks(multipleArgs));
        }else{
            return String.format(" and level%d %s ?", (i+1), (last ? "like" : "="));
        }
    }

    /**
     * Produces the comma-separated placeholders of the IN list, e.g. "?, ?, ?" for three values.
     */
    private String generateQuestionMarks(int multipleArgs){
        return IntStream.range(0, multipleArgs)
                .mapToObj(k -> "?")
                .collect(Collectors.joining(", "));
    }

    @Override
    public Date getMaxLastUpdate() {
        // Covers every parameter row, including archived and non-head ones.
        return jdbcTemplate(1).queryForObject(dialect.parse("select max(lastupdate) from @parameter"), Date.class);
    }

    @Override
    public Date getMaxLastUpdate(boolean developerMode) {
        // Archived rows are excluded in both modes; developer mode also counts non-head
        // work-session rows, while the other mode counts head rows only.
        String sql = developerMode ?
                "select max(lastupdate) from @parameter where archive = 0" :
                "select max(lastupdate) from @parameter where archive = 0 and head = 1";
        return jdbcTemplate(1).queryForObject(dialect.parse(sql), Date.class);
    }

    @Override
    public List<Trackable> getAllLastUpdates(boolean developerMode) {
        long t = currentTimeMillis();
        String sql = developerMode ?
                "select id, $name, lastupdate from @parameter where archive = 0" :
                "select id, $name, lastupdate from @parameter where archive = 0 and head = 1";

        // Columns are read by position, so id, name and lastupdate must stay in that order in both
        // selects.
        List<Trackable> result = jdbcTemplate(500).query(dialect.parse(sql),
                (rs,i)-> new Trackable(rs.getInt(1), rs.getString(2), rs.getTimestamp(3)));
        log.debug("leave getAllLastUpdates, size={}, time={}", result.size(), currentTimeMillis()-t);

        return result;
    }

    @Override
    public List<String> getNamesByRegionsInProfiles(Map<String, List<String>> profileToRegions) {
        List<String> result = new ArrayList<>();
        // The builder returns the SQL and its bind values as a pair; each result row contributes
        // its paramName column.
        GetNamesByRegionsInProfilesQueryBuilder queryBuilder = new GetNamesByRegionsInProfilesQueryBuilder();
        MutablePair<String, List<Object>> queryAndParams = queryBuilder.build(profileToRegions);
        String query = queryAndParams.getLeft();
        List<Object> params = queryAndParams.getRight();
        jdbcTemplate().query(dialect.parse(query), rs ->
                result.add(dialect.getString(rs, "paramName")), params.toArray());
        return result;
    }

    @Override
    public List<Parameter> getAllHeads(){
         // Builds lightweight parameters holding only id, name, last update and region version id,
         // for non-archived head rows.
         return jdbcTemplate(500).query(dialect.parse(" select id, $name, lastupdate, regionversion_id from @parameter where head = 1 " +
                 "  and $archive = 0"),
                 (rs,i)->{
                      Parameter p = new Parameter();
                      p.setId(rs.getInt("id"));
                      p.setName(dialect.getString(rs,"name"));
                      p.setLastUpdate(dialect.getTimestamp(rs,"lastupdate"));
                      p.setRegionVersionId(rs.getInt("regionversion_id"));
                      return p;
                });
    }

    @Override
    public Parameter getHeader(int pid) {
        // The id comes from the argument rather than the row; getOne yields null when no parameter
        // has that id.
        return getOne(dialect.parse(" select $name, lastupdate, regionversion_id, eager_reload, hotswap_reload" +
                        " from @parameter where id = ?"),
                new Object[]{pid},
                (rs,i)-> {
                    Parameter p = new Parameter();
                    p.setId(pid);
                    p.setName(dialect.getString(rs, "name"));
                    p.setLastUpdate(dialect.getTimestamp(rs,"lastupdate"));
                    p.setRegionVersionId(rs.getInt("regionversion_id"));
                    p.setEagerReload(rs.getBoolean("eager_reload"));
                    p.setHotswapReload(rs.getBoolean("hotswap_reload"));

                    return p;
                });
    }

    /**
     * Every matrix cell read by fetchMatrixStd passes through the helper's unify before the entry
     * is built.
     */
    private String str(ResultSet rs, int index) throws SQLException {
        return helper.unify( rs.getString(index) );
    }
}
