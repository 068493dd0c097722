/*
 * Reads region versions, per-user version presets, schedules and related names from the region,
 * version, schedule, function and parameter tables, turning each query result into model objects.
 * Every SQL string goes through the dialect template before it runs. The version queries share
 * createVersion, so each of them selects the same seven columns by name. getAllSchedules builds
 * its result in two passes over one shared map: first every non-archived region, then each
 * schedule row, added through getSchedule and its helpers so that any missing container or
 * schedule is created on demand.
 */
package pl.dormezo.hyperon.runtime.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.model.Schedule;
import pl.dormezo.hyperon.runtime.model.ScheduleEntry;
import pl.dormezo.hyperon.runtime.model.UserRegionVersion;
import pl.dormezo.hyperon.runtime.model.region.ScheduleContainer;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

public class VersionJdbcDao extends BaseDao {

    private static final Logger log = LoggerFactory.getLogger(VersionJdbcDao.class);

    private final DialectTemplate dialect;

    public VersionJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
        // The dialect template is taken once here and reused to parse every query in this class.
        dialect = DialectRegistry.getDialectTemplate();
        setDefaultFetchSize(100);
    }

    public Date getMaxLastUpdate() {
        return jdbcTemplate().queryForObject(dialect.parse("select max(lastupdate) from @regionversion"), Date.class);
    }

    public Map<Integer, RegionVersion> getAllRegionVersions() {
        List<RegionVersion> all = getAllRegionVersionsList();
        // Sizes the map for the default 0.75 load factor so filling it never rehashes: 30 versions
        // give a capacity of 30 / 0.75 + 1 = 41. If two rows share an id, the later one replaces
        // the earlier.
        Map<Integer, RegionVersion> map = new HashMap<>((int) (all.size() / 0.75f) + 1);
        for (RegionVersion regionVersion : all) {
            map.put(regionVersion.getId(), regionVersion);
        }

        return map;
    }

    /**
     * Only versions whose own row and whose region row are both not archived are returned.
     */
    public List<RegionVersion> getAllRegionVersionsList() {
        String sql = dialect.parse(
            " select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate"
            + " from @regionversion rv"
            + " inner join @region r on rv.region_id = r.id"
            + " where rv.$archive = 0"
            + "   and r.$archive = 0"
        );

        return jdbcTemplate().query(sql, (rs, i) -> createVersion(rs));
    }

    public RegionVersion getRegionVersion(int regionVersionId) {
        // Unlike the list queries, this lookup has no archive filter, so an archived version can
        // still be fetched by id.
        String sql = dialect.parse(
            " select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate"
            + " from @regionversion rv"
            + " inner join @region r on rv.region_id = r.id"
            + " where rv.id = ?"
        );

        return getOne(jdbcTemplate(), sql, (rs, i) -> createVersion(rs), regionVersionId);
    }

    public List<RegionVersion> getAllRegionVersionsList(String profileCode) {
        String sql = dialect.parse(
            " select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate"
            + " from @regionversion rv"
            + " inner join @region r on rv.region_id = r.id"
            + " where rv.$archive = 0"
            + "   and r.$archive = 0"
            + "   and r.profile_code = ?"
        );

        // The profile code is upper-cased before binding, so a null profileCode throws before any
        // query runs.
        return jdbcTemplate().query(sql, (rs, i) -> createVersion(rs), profileCode.toUpperCase());
    }

    /**
     * Reads columns by label rather than position, so each caller's select only has to name these
     * seven columns. A null lastupdate stays null.
     */
    private RegionVersion createVersion(ResultSet rs) throws SQLException {
        int vid = rs.getInt("id");
        int rid = rs.getInt("region_id");
        String region = rs.getString("code");
        String profileCode = rs.getString("profile_code");
        String version = rs.getString("versionnumber");
        boolean active = rs.getBoolean("active");
        Date lastupdate = rs.getTimestamp("lastupdate");

        return new RegionVersion(vid, rid, region, version, active, lastupdate, profileCode);
    }

    public Set<String> getFunctionsWithRegion(int regionId) {
        // Filled by the row callback, so duplicate names collapse even beyond the SQL distinct.
        Set<String> result = new HashSet<>();
        String sql = " select distinct f.$name"
            + " from @hyp_function f"
            + "   inner join @regionversion rv on f.regionversion_id = rv.id"
            + "   inner join @region r on rv.region_id = r.id"
            + " where f.$archive = 0"
            + "   and r.id = ?";
        sql = dialect.parse(sql);
        jdbcTemplate().query(sql, new Object[]{regionId}, rs -> { result.add(rs.getString(1)); });

        return result;
    }

    public Set<String> getParametersWithRegion(int regionId) {
        Set<String> result = new HashSet<>();
        String sql = " select distinct p.$name "
            + " from @parameter p"
            + "   inner join @regionversion rv on p.regionversion_id = rv.id"
            + "   inner join @region r on rv.region_id = r.id"
            + " where p.$archive = 0"
            + "       and r.id = ?";
        sql = dialect.parse(sql);
        jdbcTemplate().query(sql, new Object[]{regionId}, rs -> { result.add(rs.getString(1)); });

        return result;
    }

    /**
     * scheduele contains list of RegionVersions remapped to particular startDate
     */
    public Map<String, ScheduleContainer> getAllSchedules() {
        // Keyed by profile code; each container holds the schedules of that profile's regions by
        // region code.
        Map<String, ScheduleContainer> map = new HashMap<>();
        jdbcTemplate().query(dialect.parse("select r.id, r.code, r.profile_code"
                + " from @region r"
                + " where r.archive = 0"),
            rs -> {
                String region = rs.getString("code");
                String profileCode = rs.getString("profile_code");
                // The first pass registers a Schedule for every non-archived region, so a region
                // with no schedule rows still appears with an empty schedule.
                map.computeIfAbsent(profileCode, code -> createScheduleContainer(code, region))
                    .add(region, new Schedule(profileCode, region));
            });

        String sql = dialect.parse(" select r.code, r.profile_code, rv.versionnumber, s.regionversion_id, s.validfrom "
            + " from @regionversionschedule s "
            + "   inner join @regionversion rv on s.regionversion_id = rv.id"
            + "   inner join @region r on rv.region_id = r.id"
            + " where rv.archive = 0"
            + " and r.archive = 0"
            + " order by s.validfrom");
        jdbcTemplate().query(sql, rs -> addEntry(map, rs));

        return map;
    }

    private void addEntry(Map<String, ScheduleContainer> map, ResultSet rs) throws SQLException {
        String region = rs.getString("code");
        String profileCode = rs.getString("profile_code");
        String ver = rs.getString("versionnumber");
        Date validFrom = dialect.getTimestamp(rs, "validfrom");

        // getSchedule creates the container or the region's schedule if the first pass did not
        // register it.
        getSchedule(map, profileCode, region).addEntry(new ScheduleEntry(region, ver, validFrom));
    }

    /**
     * Returns list of regionversions preset for user
     */
    public List<RegionVersion> getUserRegionVersions(String profileCode, String user) {
        String query = "select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate "
            + "from @UserRegionVersion  urv "
            + "inner join @regionversion rv on rv.id=urv.regionversion_id "
            + "inner join @region r on r.id=rv.region_id "
            + "where urv.username=? "
            + " and rv.archive=0 "
            + " and r.archive=0 "
            + " and r.profile_code=?";
        String sql = dialect.parse(query);

        // Arguments bind in placeholder order, username then profile code. The profile code is not
        // upper-cased here.
        return jdbcTemplate().query(sql, (rs, i) -> createVersion(rs), user, profileCode);
    }

    /**
     * Returns all preset user regionversions for each region.
     */
    public List<UserRegionVersion> getAllUserRegionVersions() {

        String sql = dialect.parse(
            "select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate, "
            + "urv.userName "
            + "from @UserRegionVersion  urv "
            + "inner join @regionversion rv on rv.id=urv.regionversion_id "
            + "inner join @region r on r.id=rv.region_id "
            + " and rv.archive=0 "
            + " and r.archive=0"
        );

        final List<UserRegionVersion> userRegionVersions = new ArrayList<>();
        jdbcTemplate().query(
            sql,
            (rs, i) -> userRegionVersions.add(new UserRegionVersion(rs.getString("userName"), createVersion(rs)))
        );

        return userRegionVersions;
    }

    /**
     * returns regionversions used by system.
     */
    public SortedSet<Integer> getSystemVersions(String profile, SortedSet<Integer> versionsToOmit) {
        log.trace("entering get system versions (profile={},versionsToOmit={})", profile, versionsToOmit);
        StringBuilder query = new StringBuilder("select rv.id as regionVersionId");
        query.append(" from @RegionVersion rv");
        query.append(" inner join @region r on r.id=rv.region_id");
        query.append(" where rv.active=1 and rv.archive=0");
        query.append(" and r.archive=0 and r.profile_code=?");
        // The exclusion clause is added only for a non-empty set, since an empty "in ()" list is
        // not valid SQL. A null set throws here.
        if (!versionsToOmit.isEmpty()) {
            query.append(" and rv.region_id not in (");
            query.append(" select r2.region_id from @regionversion r2 where r2.id in (");
            // The ids are written into the SQL text instead of being bound. For {5, 9}, versions
            // of every region owning version 5 or 9 are excluded, leaving only the active,
            // non-archived versions of the other regions of this profile.
            query.append(getIdsToIn(versionsToOmit));
            query.append(" ) )");
        }
        String sql = dialect.parse(query.toString());

        final TreeSet<Integer> result = new TreeSet<>();
        jdbcTemplate().query(sql, (rs, i) -> {
            int idTmp = rs.getInt("regionVersionId");
            result.add(idTmp);

            // The mapper returns null because results are collected into the sorted set, which
            // yields ids in ascending order.
            return null;
        }, profile);

        return result;
    }

    /**
     * Joins the ids with commas and no trailing separator: {3, 7} gives "3,7"; an empty set gives
     * "".
     */
    private String getIdsToIn(Set<Integer> userRegionVersions) {
        StringBuilder result = new StringBuilder();
        for (Integer ver : userRegionVersions) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(ver);
        }

        return result.toString();
    }

    private ScheduleContainer createScheduleContainer(String profileCode, String region) {
        Schedule schedule = new Schedule(profileCode, region);
        ScheduleContainer container = new ScheduleContainer();
        container.add(region, schedule);

        return container;
    }

    private Schedule getSchedule(Map<String, ScheduleContainer> map, String profileCode, String regionCode) {
        // The supplier is built on every call but runs only when the container has no schedule for
        // the region. Its map.get cannot miss, because computeIfAbsent has just ensured the
        // profile's container exists.
        return map.computeIfAbsent(profileCode, code -> createScheduleContainerWithSchedule(code, regionCode))
            .getSchedule(regionCode).orElseGet(createSchedule(map, profileCode, regionCode));
    }

    private ScheduleContainer createScheduleContainerWithSchedule(String profileCode, String regionCode) {
        ScheduleContainer container = new ScheduleContainer();
        Schedule schedule = new Schedule(profileCode, regionCode);
        container.add(regionCode, schedule);

        return container;
    }

    private Supplier<Schedule> createSchedule(Map<String, ScheduleContainer> map, String profileCode, String regionCode) {
        return () -> {
            Schedule schedule = new Schedule(profileCode, regionCode);
            // Registers the new schedule in its container so later rows for the same region reuse
            // it.
            map.get(profileCode).add(regionCode, schedule);

            return schedule;
        };
    }

    public List<String> getProfiles(String regionCode) {
        List<String> profiles = new ArrayList<>();
        String sql = dialect.parse(
            " select r.profile_code from @region r"
                + " where r.code = ?"
                + " and r.$archive = 0"
        );
        // One entry per matching non-archived region row; duplicates are kept.
        jdbcTemplate().query(sql, rs -> { profiles.add(rs.getString("profile_code")); }, regionCode);

        return profiles;
    }

    public List<String> getProfiles(String regionCode, String version) {
        List<String> profiles = new ArrayList<>();
        String sql = dialect.parse(
            " select r.profile_code from @region r"
                + " inner join @regionversion rv on rv.region_id = r.id"
                + " where r.code = ?"
                + " and r.$archive = 0"
                + " and rv.versionnumber = ?"
                + " and rv.$archive = 0"
        );

        // Both the region code and the version number must match, so the list can hold a profile
        // once per matching version row.
        jdbcTemplate().query(sql, rs -> { profiles.add(rs.getString("profile_code")); }, regionCode, version);

        return profiles;
    }
}
