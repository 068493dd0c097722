/*
 * Reads a profile's domain element tree and deletes domain elements through work sessions.
 * findAllChildren loads every live published element of the profile in one query. It narrows them
 * in memory to the subtree below a parent with below, then loads each remaining element's
 * references with one query apiece. removeElementAndReferences deletes reference rows at once but
 * only marks the element DELETE, so the element row stays until the session is published.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.oblevik.runtime.dev.perspective.RuntimeSessionOperation;
import io.oblevik.runtime.model.ElementType;
import io.oblevik.runtime.model.ReferenceDto;
import jakarta.annotation.Nullable;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.worksession.WorkSessionJdbcDao;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@Slf4j
@RequiredArgsConstructor
public class DomainElementServiceImpl implements DomainElementService {

    private final JdbcTemplate jdbc;
    private final WorkSessionService workSessionService;
    private final WorkSessionJdbcDao sessionDao;

    @Override
    @Transactional(readOnly = true)
    public Iterable<DomainElementDto> findAllChildren(String profileCode, @Nullable Integer parentId) {
        List<DomainElementDto> elements = new ArrayList<>();
        // Parallel to elements by index: parents.get(i) is the parent id of elements.get(i).
        List<Integer> parents = new ArrayList<>();
        jdbc.query("select id, code, parent_id from domainelement where profile_code = ? and head = 1 and archive = 0 order by id",
                rs -> {
                    DomainElementDto element = new DomainElementDto();
                    element.setId(rs.getInt("id"));
                    element.setCode(rs.getString("code"));
                    elements.add(element);
                    // getObject keeps a missing parent as null, where getInt would turn it into 0.
                    parents.add((Integer) rs.getObject("parent_id"));
                }, profileCode);
        List<DomainElementDto> children = parentId == null ? elements : below(parentId, elements, parents);
        children.forEach(e -> e.setReferences(jdbc.query("select dr.elementpath, dr.collection_id, dtc.code from domainreference dr"
                        + " join domaintypecollection dtc on dtc.id = dr.collection_id where dr.parent_id = ?",
                (rs, i) -> new ReferenceDto(rs.getString(1), rs.getInt(2), rs.getString(3)), e.getId())));
        return children;
    }

    /**
     * The elements whose chain of parents reaches the parent; the rows come in id order, so a
     * parent usually precedes its children, and the scan repeats until nothing is added.
     */
    private static List<DomainElementDto> below(Integer parentId, List<DomainElementDto> elements, List<Integer> parents) {
        // Seeded with the parent, so the parent itself is never added, and found.add refuses ids
        // already found, which adds each element at most once and ends the loop. Example: parent 5
        // with rows 3 (parent 7) and 7 (parent 5). The first pass adds 7, the second adds 3 and
        // the third adds nothing, giving [7, 3].
        Set<Integer> found = new HashSet<>(Set.of(parentId));
        List<DomainElementDto> children = new ArrayList<>();
        boolean added = true;
        while (added) {
            added = false;
            for (int i = 0; i < elements.size(); i++) {
                if (parents.get(i) != null && found.contains(parents.get(i)) && found.add(elements.get(i).getId())) {
                    children.add(elements.get(i));
                    added = true;
                }
            }
        }
        return children;
    }

    @Override
    @Transactional
    public void removeElementAndReferences(DomainElementDto element, List<ReferenceDto> references, String profileCode) {
        log.debug("removing domain element {} of profile {}", element.getCode(), profileCode);
        for (ReferenceDto reference : references) {
            // Each reference row is matched by element, path and collection. These deletes happen
            // in this transaction, not when the session is published.
            jdbc.update("delete from domainreference where parent_id = ? and elementpath = ? and collection_id = ?",
                    element.getId(), reference.getPath(), reference.getCollectionId());
        }
        // No region version is passed, because domain elements are matched to their copies by
        // copyfromid.
        sessionDao.markElement(workSessionService.getWorkSession(true).getId(), element.getId(), element.getCode(),
                ElementType.DOMAIN_OBJECT, RuntimeSessionOperation.DELETE, null);
    }
}
