/*
 * Declares the reads behind a domain cache: last-update dates for change checks, object types per
 * profile, and per-profile objects, new parents, references and attributes. Most bulk loads are
 * filtered by a session id and a set of user region version ids. Results come back as plain maps
 * keyed by String and lists, which callers build their own cache structures from. Single-element
 * lookups by int element id sit alongside the bulk loads.
 */
package io.oblevik.runtime.core.datasource;

import io.oblevik.runtime.model.DomainAttributeDto;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.ReferenceDto;
import io.oblevik.runtime.model.RegionVersion;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The suppression covers the whole interface, including the nested wrapper class.
 */
@SuppressWarnings("unused")
public interface DomainCacheDao {

    Date getDomainElementLastUpdate();

    Date getRegionVersionLastUpdate();

    Date getDomainDefinitionLastUpdate();

    Date getMaxLastUpdate();

    Map<String, DomainObjectTypeImpl> getTypesByCode(String profile);

    Integer getCollectionId(int elementId);

    /**
     * Returned maps are keyed by the element id as a String.
     */
    Map<String, DomainObjectImpl> getObjectsById(String profileCode,
                                                 int sessionId,
                                                 Map<String, DomainObjectTypeImpl> types,
                                                 Set<Integer> userRegionVersions);

    Map<String, Integer> getNewParents(String profileCode, Set<Integer> userRegionVersions);

    /**
     * Returns references grouped per referencing element.
     */
    Map<String, List<ReferenceDto>> getReferences(String profileCode, int sessionId, Set<Integer> userRegionVersions);

    List<ReferenceDto> getReferences(int elementId);

    Map<String, Date> getProfileLastUpdates();

    /**
     * Holder with one final dto field. Lombok generates the all-args constructor, the getter and
     * equals/hashCode over dto, so two wrappers are equal exactly when their dtos are equal by
     * DomainAttributeDto.equals.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    class DomainAttributeLoadWrapper {
        private final DomainAttributeDto dto;
    }

    /**
     * Both attribute loads group wrappers under a String key, so one key can map to several
     * attributes.
     */
    Map<String, List<DomainAttributeLoadWrapper>> getObjectsDynamicAttributesByObjectId(String profileCode, int sessionId, Set<Integer> userRegionVersions);

    Map<String, List<DomainAttributeLoadWrapper>> getObjectsAttributesByObjectId(String profileCode, int sessionId, Set<Integer> userRegionVersions);

    List<RegionVersion> getUserVersions(String profile, String user);

    Optional<OpenSession> getOpenSession(String profile, String createdBy);

    Date getLastUpdateForProfile(String profile);

    Date getLastUpdateForOpenSession(String profile, String user);

    Date getDefinitionLastUpdateInProfile(String profile);

}
