/*
 * Lists and deletes a profile's context types with JdbcTemplate, each method in its own
 * transaction. Deletion is scoped by TYPE_OF_PROFILE, so a type id paired with another profile's
 * code deletes nothing.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;

/**
 * On 004's own tables contexttype and contextattribute, which the runtime never reads, so rows are
 * deleted outright.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ContextTypesDefinitionServiceImpl implements ContextTypesDefinitionService {

    /**
     * Binds the type id, then the profile code. It yields the id only when that type belongs to
     * that profile.
     */
    private static final String TYPE_OF_PROFILE = "select id from contexttype where id = ? and profile_code = ?";

    private final JdbcTemplate jdbc;

    @Override
    @Transactional(readOnly = true)
    public Iterable<ContextTypeDto> getAllTypes(String profileCode) {
        return jdbc.query("select id from contexttype where profile_code = ? order by id",
                (rs, i) -> new ContextTypeDto(rs.getInt("id")), profileCode);
    }

    @Override
    @Transactional
    public void deleteTypeAndItsAttributes(Integer typeId, String profileCode) {
        log.debug("deleting context type {} of profile {}", typeId, profileCode);
        // Deletes the type's own attributes and those of other types whose value type is this one.
        // The subquery appears twice, hence the id and code pair is passed twice. Attributes go
        // before the type, so none is left pointing at a deleted type.
        jdbc.update("delete from contextattribute where type_id in (" + TYPE_OF_PROFILE + ") or value_type_id in (" + TYPE_OF_PROFILE + ")",
                typeId, profileCode, typeId, profileCode);
        jdbc.update("delete from contexttype where id = ? and profile_code = ?", typeId, profileCode);
    }
}
