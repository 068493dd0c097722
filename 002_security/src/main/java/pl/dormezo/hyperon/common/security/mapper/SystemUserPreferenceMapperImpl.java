/*
 * Spring component that copies id, key and value between the preference entity and its DTO, giving
 * null out for null in.
 */
package pl.dormezo.hyperon.common.security.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;

@Component
public class SystemUserPreferenceMapperImpl implements SystemUserPreferenceMapper {

    @Override
    public SystemUserPreference toDto(SystemUserPreferenceJPA model) {
        if (model == null) {
            return null;
        }
        SystemUserPreference pref = new SystemUserPreference();
        pref.setId(model.getId());
        pref.setKey(model.getKey());
        pref.setValue(model.getValue());
        return pref;
    }

    @Override
    public SystemUserPreferenceJPA toModel(SystemUserPreference dto) {
        if (dto == null) {
            return null;
        }
        // The user is left unset, so SystemUserJPA.addPreference or setPreferences must link it
        // before saving, or the row gets no user_id.
        SystemUserPreferenceJPA pref = new SystemUserPreferenceJPA();
        pref.setId(dto.getId());
        pref.setKey(dto.getKey());
        pref.setValue(dto.getValue());
        return pref;
    }
}
