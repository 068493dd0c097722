/*
 * Lists element ids for an export by filling one SQL template with the element table's name and
 * binding profile code, region code and version number, in that order.
 */
package pl.dormezo.mpp.mp.api.service;

import java.util.Collection;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;

@Service
@RequiredArgsConstructor
public class MpServiceImpl implements MpService {

    /**
     * Completed with the element table: its published, live rows in a live region version.
     */
    private static final String IN_REGION_VERSION = "select e.id from %s e join regionversion rv on e.regionversion_id = rv.id"
            + " join region r on rv.region_id = r.id where r.profile_code = ? and r.code = ? and rv.versionnumber = ?"
            + " and r.archive = 0 and rv.archive = 0 and e.head = 1 and e.archive = 0 order by e.id";

    private final JdbcTemplate jdbc;

    @Override
    @Transactional(readOnly = true)
    public Collection<Integer> getMultiParamToExport(String profileCode, String regionCode, String versionNumber, ParamFilter filter) {
        // For example, profile "P", region "R" and version "1.2" give, in id order, the ids of
        // parameter rows with head = 1 and archive = 0 in a live version of a live region. An
        // unknown or archived version gives an empty list.
        return jdbc.queryForList(String.format(IN_REGION_VERSION, "parameter"), Integer.class, profileCode, regionCode, versionNumber);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<Integer> getMultiFunctionToExport(String profileCode, String regionCode, String versionNumber,
                                                        FunctionFilter filter) {
        // Functions and flows share hyp_function, so this one query returns both.
        return jdbc.queryForList(String.format(IN_REGION_VERSION, "hyp_function"), Integer.class, profileCode, regionCode, versionNumber);
    }
}
