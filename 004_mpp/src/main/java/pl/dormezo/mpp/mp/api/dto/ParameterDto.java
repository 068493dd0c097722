package pl.dormezo.mpp.mp.api.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * A parameter's tags and the category rights they call for.
 */
@Data
public class ParameterDto {

    private List<TagDto> categories = new ArrayList<>();

    /**
     * The category read rights of the access-control tags.
     */
    public Set<String> getReadAccessControlCategories() {
        return TagDto.accessControlRights(categories, SystemRights.PAR_R_CAT_);
    }

    /**
     * The category write rights of the access-control tags.
     */
    public Set<String> getWriteAccessControlCategories() {
        return TagDto.accessControlRights(categories, SystemRights.PAR_W_CAT_);
    }
}
