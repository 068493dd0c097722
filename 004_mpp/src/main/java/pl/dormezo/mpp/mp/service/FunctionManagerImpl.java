/*
 * Marks functions and flows for deletion. For each id it reads the name, region version and
 * implementation type, then records a DELETE in the current user's open work session. All the
 * marks share one transaction.
 */
package pl.dormezo.mpp.mp.service;

import java.util.Collection;
import java.util.Map;

import io.oblevik.runtime.dev.perspective.RuntimeSessionOperation;
import io.oblevik.runtime.function.FunctionType;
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
public class FunctionManagerImpl implements FunctionManager {

    private final JdbcTemplate jdbc;
    private final WorkSessionService workSessionService;
    private final WorkSessionJdbcDao sessionDao;

    @Override
    @Transactional
    public void markFunctionsToDelete(Collection<Integer> functionIds) {
        log.debug("marking functions {} to delete", functionIds);
        for (Integer functionId : functionIds) {
            // queryForMap throws when the id matches no function or the function has no
            // implementation row. This rolls back the marks already made for earlier ids.
            Map<String, Object> row = jdbc.queryForMap("select f.name, f.regionversion_id, i.type from hyp_function f"
                    + " join functionimpl i on i.id = f.implementation_id where f.id = ?", functionId);
            // Any implementation type that does not match FLOW is marked FUNCTION.
            ElementType type = FunctionType.FLOW.isEqualTo((String) row.get("type")) ? ElementType.FLOW : ElementType.FUNCTION;
            sessionDao.markElement(workSessionService.getWorkSession(true).getId(), functionId, (String) row.get("name"),
                    type, RuntimeSessionOperation.DELETE, (Integer) row.get("regionversion_id"));
        }
    }
}
