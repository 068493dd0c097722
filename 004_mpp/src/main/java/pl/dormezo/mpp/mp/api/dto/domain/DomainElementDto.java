package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import io.oblevik.runtime.model.ReferenceDto;
import lombok.Data;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * A domain element (row of DOMAINELEMENT), its tags and references, and the category rights its
 * tags call for.
 */
@Data
public class DomainElementDto {

    private Integer id;
    private String code;
    private List<TagDto> tags = new ArrayList<>();
    /**
     * The element's own references (rows of domainReference with this element as parent).
     */
    private List<ReferenceDto> references = new ArrayList<>();

    /**
     * The category read rights of the access-control tags.
     */
    public Set<String> getReadAccessControlTags() {
        return TagDto.accessControlRights(tags, SystemRights.PAR_R_CAT_);
    }
}
