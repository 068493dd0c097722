package pl.dormezo.mpp.mp.service.sxtd;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;

/**
 * The context (sandbox) types of a profile and their attributes.
 */
public interface ContextTypesDefinitionService {

    Iterable<ContextTypeDto> getAllTypes(String profileCode);

    /**
     * Deletes the profile's type, its attributes and the attributes of other types that hold it.
     */
    void deleteTypeAndItsAttributes(Integer typeId, String profileCode);
}
