package pl.dormezo.mpp.mp.service.tag;

import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * The rights the current user needs to modify a parameter or function.
 */
public interface TagAuthFacade {

    Set<String> getUserMissingRightsToModifyParameter(ParameterDto parameter);

    Set<String> getUserMissingRightsToModifyFunction(FunctionDto function);
}
