/*
 * Lists a profile's live region versions through RegionVersionDao and archives a region through
 * JdbcTemplate updates. Removal works from the inside out, in one transaction: parameters,
 * functions and domain elements of the region's versions, then the versions' schedules and user
 * pins, then the versions, then the region. Every subquery is VERSIONS, which matches only
 * versions of a region that belongs to the given profile. A region id paired with another
 * profile's code therefore changes nothing.
 */
package pl.dormezo.mpp.mp.service.region;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jakarta.annotation.Nullable;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.worksession.WorkSessionJdbcDao;
import pl.dormezo.mpp.domain.region.RegionVersion;

@Service
@Slf4j
@RequiredArgsConstructor
public class RegionServiceImpl implements RegionService {

    /**
     * The versions of a region of a profile; binds the region id and the profile code.
     */
    private static final String VERSIONS = "select rv.id from regionversion rv join region r on r.id = rv.region_id"
            + " where r.id = ? and r.profile_code = ?";

    private final RegionVersionDao regionVersionDao;
    private final JdbcTemplate jdbc;

    @Override
    @Transactional(readOnly = true)
    public Collection<RegionVersion> getAllVersions(String profileCode) {
        return regionVersionDao.findLiveByProfile(profileCode);
    }

    @Override
    @Transactional
    public void removeRegionWithAttachedElements(Integer regionId, String profileCode, @Nullable Integer workSessionId) {
        log.debug("removing region {} of profile {}", regionId, profileCode);
        // One timestamp for every archived row, so all rows archived by one call carry the same
        // lastupdate.
        Timestamp now = WorkSessionJdbcDao.now();
        for (String table : List.of("parameter", "hyp_function", "domainelement")) {
            // A fresh list for each table, because the session id may be appended. Its order
            // follows the placeholders: lastupdate, then the region id and profile code for
            // VERSIONS.
            List<Object> args = new ArrayList<>(List.of(now, regionId, profileCode));
            String sql = "update " + table + " set archive = 1, lastupdate = ? where archive = 0 and regionversion_id in (" + VERSIONS + ")";
            if (workSessionId != null) {
                // With session 7, rows with head = 1 or worksessionid = 7 are archived, and copies
                // of other sessions stay live.
                sql += " and (head = 1 or worksessionid = ?)";
                args.add(workSessionId);
            }
            jdbc.update(sql, args.toArray());
        }
        // Schedules and pins are deleted, not archived. VERSIONS ignores archive, so this also
        // reaches versions archived earlier.
        jdbc.update("delete from regionversionschedule where regionversion_id in (" + VERSIONS + ")", regionId, profileCode);
        jdbc.update("delete from userregionversion where regionversion_id in (" + VERSIONS + ")", regionId, profileCode);
        // The archive = 0 guard keeps the lastupdate of versions archived by an earlier call.
        jdbc.update("update regionversion set archive = 1, lastupdate = ? where archive = 0 and id in (" + VERSIONS + ")",
                now, regionId, profileCode);
        // This step has no archive guard and no timestamp, so a rerun just sets archive = 1 again.
        jdbc.update("update region set archive = 1 where id = ? and profile_code = ?", regionId, profileCode);
    }
}
