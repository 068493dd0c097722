package pl.dormezo.mpp.mp.service.domain;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

/**
 * The domain types of a profile and their collections.
 */
public interface DomainTypeService {

    /**
     * The profile's live domain types.
     */
    Iterable<DomainTypeDto> getTypesForProfile(String profileCode);

    /**
     * The type's live collections, in their order.
     */
    Iterable<DomainTypeCollectionDto> getCollectionList(Integer typeId);

    /**
     * Archives the collection.
     */
    void remove(DomainTypeCollectionDto collection);

    /**
     * Archives the type with its attributes.
     */
    void remove(DomainTypeDto type);
}
