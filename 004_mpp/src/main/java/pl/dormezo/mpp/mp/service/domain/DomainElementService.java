package pl.dormezo.mpp.mp.service.domain;

import java.util.List;

import io.oblevik.runtime.model.ReferenceDto;
import jakarta.annotation.Nullable;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

/**
 * The domain elements of a profile.
 */
public interface DomainElementService {

    /**
     * The profile's live published elements below the parent at any depth (null: every one), each
     * with its references.
     */
    Iterable<DomainElementDto> findAllChildren(String profileCode, @Nullable Integer parentId);

    /**
     * Deletes these references of the element and marks the element DELETE in the current user's
     * open session (opened if needed); the element goes when the session is published.
     */
    void removeElementAndReferences(DomainElementDto element, List<ReferenceDto> references, String profileCode);
}
