package pl.dormezo.mpp.mp.service.tag;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Whether the current or a named user may read or write parameters, functions and domain
 * elements, judged by their tags and the user's category rights.
 */
public interface TagAccessService {

    boolean checkParReadRight(Collection<TagDto> tags);

    boolean checkParReadRight(ParameterDto parameter);

    boolean checkParReadRight(String userLogin, ParameterDto parameter);

    boolean checkFunReadRight(FunctionDto function);

    boolean checkFunReadRight(String userLogin, FunctionDto function);

    boolean checkParWriteRight(Collection<TagDto> tags);

    boolean checkParWriteRight(ParameterDto parameter);

    boolean checkFunWriteRight(FunctionDto function);

    /**
     * A read check.
     */
    boolean checkParRight(Collection<TagDto> tags);

    /**
     * A read check.
     */
    boolean checkParRight(ParameterDto parameter);

    /**
     * A read check.
     */
    boolean checkParRight(String userLogin, ParameterDto parameter);

    /**
     * A read check.
     */
    boolean checkFunRight(String userLogin, FunctionDto function);

    /**
     * The parameter's tags the current user lacks write rights for.
     */
    Collection<TagDto> getUserMissingParWriteRights(ParameterDto parameter);

    Collection<TagDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter);

    Collection<TagDto> getUserMissingFunWriteRights(FunctionDto function);

    Collection<TagDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function);

    /**
     * The current user's write right names.
     */
    Set<String> getCurrentUserAllWriteTags();

    boolean checkDomainElementWriteRight(List<TagDto> tags);

    boolean checkDomainElementReadRight(DomainElementDto element);

    boolean checkDomainElementReadRight(Collection<TagDto> tags);
}
