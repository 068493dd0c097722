/*
 * Turns the tags the logged-in user lacks write access for into the set of right names needed to
 * modify a parameter or function. Both public methods ask TagAccessService for the missing tags,
 * then map each access-control tag to PAR_W_CAT_ plus its upper-cased name and each basic tag to PAR_W. When
 * nothing is missing, the result depends only on whether the object has any tags at all.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

@Service
public class TagAuthFacadeImpl implements TagAuthFacade {

    private final TagAccessService tagAccessService;

    /**
     * Constructor. 
     *
     * @param tagAccessService Tag access service.
     */
    @Autowired
    public TagAuthFacadeImpl(TagAccessService tagAccessService) {
        this.tagAccessService = tagAccessService;
    }

    @Override
    public Set<String> getUserMissingRightsToModifyParameter(ParameterDto parameter) {
        Collection<TagDto> missingParamTags = tagAccessService.getUserMissingParWriteRights(LoginHelper.getCurrentUserName(),
                                                                                                 parameter);

        if (missingParamTags.isEmpty()) {
            return resolveNoMissingParamTags(parameter.getCategories());
        }

        return resolveMissingRightsFromMissingTags(missingParamTags);
    }

    @Override
    public Set<String> getUserMissingRightsToModifyFunction(FunctionDto function) {
        Collection<TagDto> missingParamTags = tagAccessService.getUserMissingFunWriteRights(LoginHelper.getCurrentUserName(),
                                                                                                 function);

        if (missingParamTags.isEmpty()) {
            return resolveNoMissingParamTags(function.getCategories());
        }

        return resolveMissingRightsFromMissingTags(missingParamTags);
    }

    /**
     * Reached only when no tag is missing: an object with no categories yields {PAR_W}, and a
     * tagged object yields an empty set.
     */
    private Set<String> resolveNoMissingParamTags(List<TagDto> paramTags) {
        if (paramTags.isEmpty()) {
            Set<String> missingRights = new HashSet<>();
            missingRights.add(SystemRights.PAR_W.name());
            return missingRights;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Several missing basic tags collapse into one PAR_W entry because the result is a set; for
     * example, missing [A access-control, B basic, C basic] gives the category right for A plus
     * PAR_W.
     */
    private Set<String> resolveMissingRightsFromMissingTags(Collection<TagDto> missingParamTags) {
        Set<String> missingRights = new HashSet<>();
        for (TagDto missingTag : missingParamTags) {
            if (missingTag.isAccessControl()) {
                missingRights.add(SystemRights.PAR_W_CAT_ + missingTag.getName().toUpperCase());
            } else {
                missingRights.add(SystemRights.PAR_W.name());
            }
        }

        return missingRights;
    }
}
