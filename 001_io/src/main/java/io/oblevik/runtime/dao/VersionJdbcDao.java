/*
 * Reads region versions, the function and parameter names of a region, user-assigned versions,
 * version schedules and profile codes through the inherited jdbcTemplate. Every query is written
 * with @ and $ markers and passed through the DialectTemplate obtained in the constructor before
 * it runs. Most region-version queries select the same seven columns, so createVersion can turn
 * each row into a RegionVersion. getAllSchedules builds a map from profile code to
 * ScheduleContainer in two passes, and getSchedule with its helpers creates any container or
 * schedule that an entry needs but the first pass did not add. Every method issues only select
 * queries, and results are built in local collections.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.model.ScheduleEntry;
import io.oblevik.runtime.model.UserRegionVersion;
import io.oblevik.runtime.model.region.ScheduleContainer;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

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

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VersionJdbcDao extends BaseDao implements VersionDao {

    /**
     * Obtained once from DialectRegistry in the constructor and used by every query to turn the
     * marked SQL into the form that is run.
     */
    private final DialectTemplate dialect;

    /**
     * Hands the data source and interceptor to BaseDao, then takes the dialect and sets BaseDao's
     * DEFAULT_FETCH_SIZE as the default fetch size.
     */
    public VersionJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
        dialect = DialectRegistry.getDialectTemplate();
        setDefaultFetchSize(DEFAULT_FETCH_SIZE);
    }

    /**
     * Latest lastupdate over all regionversion rows, archived ones included, since no filter is
     * applied; SQL max yields null when the table has no rows.
     */
    @Override
    public Date getMaxLastUpdate() {
        return jdbcTemplate().queryForObject(dialect.parse("select max(lastupdate) from @regionversion"), Date.class);
    }

    /**
     * Indexes the non-archived versions from getAllRegionVersionsList by id. The capacity
     * size/0.75+1 lets the map hold them at the default load factor without resizing; for example,
     * 30 versions give 30/0.75+1 = 41. A repeated id keeps the last row read.
     */
    @Override
    public Map<Integer, RegionVersion> getAllRegionVersions() {
        List<RegionVersion> all = getAllRegionVersionsList();
        Map<Integer, RegionVersion> map = new HashMap<>((int)(all.size()/0.75f)+1);
        for (RegionVersion v : all) {
            map.put(v.getId(), v);
        }
        return map;
    }

    /**
     * note: this only returns non-archived RegionVersions
     */
    @Override
    public List<RegionVersion> getAllRegionVersionsList() {
        // Both the version and its region must be non-archived for a row to be returned.
        String sql = dialect.parse(" select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate from @regionversion rv" +
                           " inner join @region r on rv.region_id = r.id" +
                           " where rv.$archive = 0" +
                           "   and r.$archive = 0");
        return jdbcTemplate().query(sql,(rs,i)->createVersion(rs));
    }

    /**
     * Unlike the list queries, this applies no archive filter, so an archived version is still
     * found by its id.
     */
    @Override
    public RegionVersion getRegionVersion(int regionVersionId) {
        String sql = dialect.parse(" select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate from @regionversion rv" +
                " inner join @region r on rv.region_id = r.id" +
                " where rv.id = ?");
        return getOne(jdbcTemplate(), sql, (rs, i) -> createVersion(rs), regionVersionId);
    }

    /**
     * The code is upper-cased before binding, so lower-case input can match upper-case stored
     * codes; a null code throws NullPointerException before any query runs.
     */
    @Override
    public List<RegionVersion> getAllRegionVersionsList(String profileCode) {
        String sql = dialect.parse(" select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate from @regionversion rv" +
                " inner join @region r on rv.region_id = r.id" +
                " where rv.$archive = 0" +
                "   and r.$archive = 0" +
                "   and r.profile_code = ?");
        return jdbcTemplate().query(sql, new Object[]{profileCode.toUpperCase()}, (rs, i) -> createVersion(rs));
    }

    /**
     * Maps one row of the shared selection, so its callers must select id, region_id, code,
     * profile_code, versionnumber, active and lastupdate under those names. lastupdate is read as
     * a Timestamp, which is a Date.
     */
    private RegionVersion createVersion(ResultSet rs) throws SQLException {
        int vid   = rs.getInt("id");
        int rid   = rs.getInt("region_id");
        String region  = rs.getString("code");
        String profileCode = rs.getString("profile_code");
        String version = rs.getString("versionnumber");
        boolean active = rs.getBoolean("active");
        Date lastupdate = rs.getTimestamp("lastupdate");
        return new RegionVersion(vid, rid, region, version, active, lastupdate, profileCode);
    }

    /**
     * Names come from non-archived functions attached to any version of the region, archived
     * versions included, because only the function and the region id are filtered; the set also
     * drops repeats.
     */
    @Override
    public Set<String> getFunctionsWithRegion(int regionId) {
        Set<String> result = new HashSet<>();
        String sql = " select distinct f.$name from @hyp_function f" +
                            "   inner join @regionversion rv on f.regionversion_id = rv.id" +
                            "   inner join @region r on rv.region_id = r.id" +
                            " where f.$archive = 0" +
                            "   and r.id = ?";
        sql = dialect.parse(sql);
        jdbcTemplate().query(sql, new Object[]{regionId}, rs -> result.add(rs.getString(1)));
        return result;
    }

    /**
     * Same shape as getFunctionsWithRegion: names of non-archived parameters of any version of the
     * region, collected into a HashSet.
     */
    @Override
    public Set<String> getParametersWithRegion(int regionId) {
        Set<String> result = new HashSet<>();
        String sql = " select distinct p.$name " +
                            " from @parameter p" +
                            "   inner join @regionversion rv on p.regionversion_id = rv.id" +
                            "   inner join @region r on rv.region_id = r.id" +
                            " where p.$archive = 0" +
                            "       and r.id = ?";
        sql = dialect.parse(sql);
        jdbcTemplate().query(sql, new Object[]{regionId}, rs -> result.add(rs.getString(1)));
        return result;
    }

    /**
     * Returns one ScheduleContainer per profile code, holding a Schedule for each non-archived
     * region of that profile, filled with entries from non-archived versions.
     */
    @Override
    public Map<String, ScheduleContainer> getAllSchedules() {
        final Map<String, ScheduleContainer> map = new HashMap<>();
        // first add all schedule objects, then add the entries in each corresponding schedule
        jdbcTemplate().query(dialect.parse("select r.id, r.code, r.profile_code from @region r where r.archive = 0"), (rs) -> {
            String region = rs.getString("code");
            String profileCode = rs.getString("profile_code");
            // The container is created on the first region seen for a profile; each later region
            // of that profile is added to the existing container.
            map.computeIfAbsent(profileCode, code -> createScheduleContainer(code, region))
               .add(region, new Schedule(profileCode, region));
        });
        // Ordering by validfrom means each schedule receives its entries in ascending validity
        // order, the order in which addEntry is called.
        String sql = dialect.parse(" select r.code, r.profile_code, rv.versionnumber, s.regionversion_id, s.validfrom " +
                                   " from @regionversionschedule s" +
                                   "   inner join @regionversion rv on s.regionversion_id = rv.id" +
                                   "   inner join @region r on rv.region_id = r.id" +
                                   " where rv.archive = 0 and r.archive = 0 order by s.validfrom");
        jdbcTemplate().query(sql, (rs) -> addEntry(map, rs));
        return map;
    }

    /**
     * Turns one schedule row into a ScheduleEntry. validfrom is read through the dialect rather
     * than from rs directly, and getSchedule supplies the target schedule, creating it if the
     * first pass did not.
     */
    private void addEntry(Map<String, ScheduleContainer> map, ResultSet rs) throws SQLException {
        String region = rs.getString("code");
        String profileCode = rs.getString("profile_code");
        String ver = rs.getString("versionnumber");
        Date validFrom = dialect.getTimestamp(rs, "validfrom");
        getSchedule(map, profileCode, region).addEntry(new ScheduleEntry(region, ver, validFrom));
    }

    @Override
    public List<RegionVersion> getUserRegionVersions(String profileCode, String user) {
        String query =
                "select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate" +
                    " from @UserRegionVersion  urv" +
                    " inner join @regionversion rv on rv.id=urv.regionversion_id" +
                    " inner join @region r on r.id=rv.region_id" +
                    " where urv.username=?" +
                    "  and rv.archive=0" +
                    "  and r.archive=0" +
                    "  and r.profile_code=?";

        String sql = dialect.parse(query);
        // Values bind user first, then profileCode, matching the order of username=? and
        // profile_code=? in the query; unlike getAllRegionVersionsList(String), profileCode is not
        // upper-cased here.
        return jdbcTemplate().query(sql, (rs, i)->createVersion(rs), user, profileCode);
    }

    /**
     * Lists each user-to-version assignment whose version and region are not archived, one
     * UserRegionVersion per row. The archive conditions sit in the second join's on clause, which
     * for an inner join filters the same way a where clause would.
     */
    @Override
    public List<UserRegionVersion> getAllUserRegionVersions() {
        String sql =
                dialect.parse(
                        "select rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.lastupdate, urv.userName" +
                            " from @UserRegionVersion  urv" +
                            " inner join @regionversion rv on rv.id=urv.regionversion_id" +
                            " inner join @region r on r.id=rv.region_id" +
                            "  and rv.archive=0" +
                            "  and r.archive=0");

        List<UserRegionVersion> userRegionVersions = new ArrayList<>();
        // The row mapper adds to userRegionVersions as a side effect; the list returned by query
        // is not used.
        jdbcTemplate().query(sql,
                (rs, i) -> userRegionVersions.add(new UserRegionVersion(rs.getString("userName"), createVersion(rs)))
        );
        return userRegionVersions;
    }

    /**
     * Returns ids of active, non-archived versions of non-archived regions in the profile, sorted
     * ascending by the TreeSet; versionsToOmit must not be null.
     */
    @Override
    public SortedSet<Integer> getSystemVersions(String profile, SortedSet<Integer> versionsToOmit) {
        log.trace("entering get system versions (profile={},versionsToOmit={})", profile, versionsToOmit);

        StringBuilder query = new StringBuilder("select rv.id as regionVersionId");
        query.append(" from @RegionVersion rv");
        query.append(" inner join @region r on r.id=rv.region_id");
        query.append(" where rv.active=1 and rv.archive=0");
        query.append(" and r.archive=0 and r.profile_code=?");

        // Omitting a version excludes its whole region: with versionsToOmit = {17} and version 17
        // belonging to region 4, no active version of region 4 is returned. The empty check avoids
        // writing an empty in () list.
        if (!versionsToOmit.isEmpty()) {
            query.append(" and rv.region_id not in (");
            query.append(" select r2.region_id from @regionversion r2 where r2.id in (");
            // The ids go into the SQL text as literal numbers rather than bound values, so profile
            // is the only bound value.
            query.append(getIdsToIn(versionsToOmit));
            query.append(" ) )");
        }

        String sql = dialect.parse(query.toString());

        final TreeSet<Integer> result = new TreeSet<>();
        // The mapper stores into result and returns null; the list from query is discarded.
        jdbcTemplate().query(sql, (rs, i) -> {
            result.add(rs.getInt("regionVersionId"));
            return null;
        }, profile);
        return result;
    }

    /**
     * Joins the ids with commas and no spaces; for example, {3, 8, 12} gives "3,8,12", in
     * ascending order when the set is sorted.
     */
    private String getIdsToIn(Set<Integer> userRegionVersions) {
        StringBuilder result = new StringBuilder();
        for (Integer ver : userRegionVersions) {
            if (result.length() > 0)
                result.append(',');
            result.append(ver);
        }
        return result.toString();
    }

    /**
     * Builds a new container that already holds an empty schedule for the region; used by the
     * first pass of getAllSchedules.
     */
    private ScheduleContainer createScheduleContainer(String profileCode, String region) {
        Schedule schedule = new Schedule(profileCode, region);
        ScheduleContainer container = new ScheduleContainer();
        container.add(region, schedule);
        return container;
    }

    /**
     * Finds or creates the profile's container, then the region's schedule. The supplier from
     * createSchedule is built on every call but runs only when the container has no schedule for
     * that region.
     */
    private Schedule getSchedule(Map<String, ScheduleContainer> map, String profileCode, String regionCode) {
        return map.computeIfAbsent(profileCode, code -> createScheduleContainerWithSchedule(code, regionCode)).getSchedule(regionCode).orElseGet(createSchedule(map, profileCode, regionCode));
    }

    private ScheduleContainer createScheduleContainerWithSchedule(String profileCode, String regionCode) {
        ScheduleContainer container = new ScheduleContainer();
        Schedule schedule = new Schedule(profileCode, regionCode);
        container.add(regionCode, schedule);
        return container;
    }

    /**
     * The supplier looks the container up with map.get, which works because getSchedule's
     * computeIfAbsent has already put it in the map before orElseGet runs.
     */
    private Supplier<Schedule> createSchedule(Map<String, ScheduleContainer> map, String profileCode, String regionCode) {
        return () -> {
            Schedule schedule = new Schedule(profileCode, regionCode);
            map.get(profileCode).add(regionCode, schedule);
            return schedule;
        };
    }

    /**
     * One region code can exist under several profiles, so this returns the profile code of each
     * non-archived region with that code, and an empty list when there is none.
     */
    @Override
    public List<String> getProfiles(String regionCode) {
        List<String> profiles = new ArrayList<>();
        String sql = dialect.parse(" select r.profile_code from @region r where r.code = ? and r.$archive = 0");
        jdbcTemplate().query(sql, rs -> profiles.add(rs.getString("profile_code")),  new Object[] {regionCode});
        return profiles;
    }

    /**
     * Narrows getProfiles(regionCode) to regions with a non-archived version of that number; with
     * no distinct, a profile appears once per matching version row.
     */
    @Override
    public List<String> getProfiles(String regionCode, String version) {
        List<String> profiles = new ArrayList<>();
        String sql = dialect.parse(" select r.profile_code from @region r " +
                                           " inner join @regionversion rv on rv.region_id = r.id" +
                                           " where r.code = ? and r.$archive = 0" +
                                           " and rv.versionnumber = ? and rv.$archive = 0");
        jdbcTemplate().query(sql, rs -> profiles.add(rs.getString("profile_code")),  new Object[] {regionCode, version});
        return profiles;
    }
}
