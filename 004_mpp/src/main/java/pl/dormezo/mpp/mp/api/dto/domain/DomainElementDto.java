package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * A domain element's tags and the category rights they call for.
 */
@Data
public class DomainElementDto {

    private List<TagDto> tags = new ArrayList<>();

    /**
     * The category read rights of the access-control tags.
     */
    public Set<String> getReadAccessControlTags() {
        return TagDto.accessControlRights(tags, SystemRights.PAR_R_CAT_);
    }
}
