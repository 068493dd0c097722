/*
 * Marks one parameter for deletion. It reads the parameter's name and region version, then records
 * a DELETE in the current user's open work session, opening one when needed.
 */
package pl.dormezo.mpp.mp.service;

import java.util.Map;

import io.oblevik.runtime.dev.perspective.RuntimeSessionOperation;
import io.oblevik.runtime.model.ElementType;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.worksession.WorkSessionJdbcDao;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@Slf4j
@RequiredArgsConstructor
public class ParameterManagerImpl implements ParameterManager {

    private final JdbcTemplate jdbc;
    private final WorkSessionService workSessionService;
    private final WorkSessionJdbcDao sessionDao;

    @Override
    @Transactional
    public void markParameterToDelete(Integer parameterId, String profileCode) {
        log.debug("marking parameter {} of profile {} to delete", parameterId, profileCode);
        // Throws when no parameter has this id, so nothing is marked.
        Map<String, Object> row = jdbc.queryForMap("select name, regionversion_id from parameter where id = ?", parameterId);
        // Marking the same parameter twice in one session updates the existing session row instead
        // of adding a second one.
        sessionDao.markElement(workSessionService.getWorkSession(true).getId(), parameterId, (String) row.get("name"),
                ElementType.PARAMETER, RuntimeSessionOperation.DELETE, (Integer) row.get("regionversion_id"));
    }
}
