/*
 * Serves domain definitions, elements, attributes and references to the runtime cache from a
 * snapshot read by SnapshotDomainDirReader, keyed by profile code, and converts them into runtime
 * model types. Region versions come from VersionDao and are used both to attach a region to each
 * versioned element and to filter elements by the requested versions. Every last-update query
 * returns the same fixed date, and several per-element, parent and profile lookups return null or
 * empty results. User versions and open sessions are not supported and throw
 * UnsupportedOperationException, so callers must not request them from this source.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.model.AttributeDefinitionImpl;
import io.oblevik.runtime.model.DomainAttributeDto;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.ReferenceDto;
import io.oblevik.runtime.model.RegionCached;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Type;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SnapshotDomainCacheDao implements DomainCacheDao {

  private final SnapshotDomainDirReader dirReader;

  private final VersionDao versionDao;

  @Override
  public Date getDomainElementLastUpdate() {
    // The returned date does not depend on the snapshot contents, so timestamp comparisons never
    // report a change.
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public Date getRegionVersionLastUpdate() {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public Date getDomainDefinitionLastUpdate() {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public Date getMaxLastUpdate() {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public Map<String, DomainObjectTypeImpl> getTypesByCode(String profileCode) {
    // Types are keyed by collection id as a decimal string, e.g. id 12 gives key "12";
    // Collectors.toMap throws IllegalStateException if two collections share an id.
    return dirReader.getCollectionElements(profileCode).stream()
        .map(SnapshotDomainCacheDao::buildType)
        .collect(Collectors.toMap(collection -> Integer.toString(collection.getId()), Function.identity()));
  }

  @Override
  public Integer getCollectionId(int elementId) {
    return null;
  }

  @Override
  public Map<String, DomainObjectImpl> getObjectsById(String profileCode, int sessionId,
      Map<String, DomainObjectTypeImpl> types, Set<Integer> versions) {
    // All region versions are loaded once per call and searched linearly for each versioned
    // element.
    List<RegionVersion> allVersions = versionDao.getAllRegionVersionsList();
    // Each element is converted first and then kept only if it has no region or its region version
    // id is in versions; types must hold the element's type id, or the object gets a null type.
    return dirReader.getElements(profileCode).stream()
        .map(object -> buildDomainObject(object, allVersions, types))
        .filter(object -> object.getRegion() == null || versions.contains(object.getRegion().getVersionId()))
        .collect(Collectors.toMap(object -> Integer.toString(object.getId()), Function.identity()));
  }

  @Override
  public Map<String, Integer> getNewParents(String profileCode, Set<Integer> userRegionVersions) {
    return Collections.emptyMap();
  }

  @Override
  public Map<String, List<ReferenceDto>> getReferences(String profileCode, int sessionId,
      Set<Integer> userRegionVersions) {
    // References are grouped by parentId and keyed by that id as a string, e.g. two references
    // with parentId 5 give key "5" with a two-item list; sessionId and userRegionVersions are
    // ignored.
    return dirReader.getDomain(profileCode).referenceElements().stream()
        .collect(Collectors.groupingBy(ReferenceElement::parentId))
        .entrySet()
        .stream()
        .collect(Collectors.toMap(
            entry -> String.valueOf(entry.getKey()),
            entry -> entry.getValue().stream().map(ref -> new ReferenceDto(ref.path(), ref.collectionId(),
                ref.parentCollectionCode())).toList()));

  }

  @Override
  public List<ReferenceDto> getReferences(int elementId) {
    return Collections.emptyList();
  }

  @Override
  public Map<String, Date> getProfileLastUpdates() {
    return Collections.emptyMap();
  }

  @Override
  public Map<String, List<DomainAttributeLoadWrapper>> getObjectsDynamicAttributesByObjectId(String profileCode,
      int sessionId, Set<Integer> userRegionVersions) {
    // Only elements with at least one extra attribute get an entry, keyed by element id as a
    // string; duplicate ids make toMap throw.
    return dirReader.getDomain(profileCode).elements().stream()
        .filter(element -> !element.extraAttributes().isEmpty())
        .collect(Collectors.toMap(element -> Integer.toString(element.id()),
            t -> buildExtraAttributes(t.extraAttributes(), t)));
  }

  @Override
  public Map<String, List<DomainAttributeLoadWrapper>> getObjectsAttributesByObjectId(String profileCode,
      int sessionId, Set<Integer> userRegionVersions) {
    // Keys match the dynamic-attribute map, but this map covers regular attributes; elements
    // without attributes are absent instead of mapped to an empty list.
    return dirReader.getDomain(profileCode).elements()
        .stream()
        .filter(element -> !element.attributes().isEmpty())
        .collect(Collectors.toMap(element -> Integer.toString(element.id()),
            element -> buildAttributes(element.attributes(), element)));
  }

  @Override
  public List<RegionVersion> getUserVersions(String profileCode, String user) {
    throw new UnsupportedOperationException("Cannot get user versions with snapshot data source");
  }

  @Override
  public Optional<OpenSession> getOpenSession(String profile, String user) {
    throw new UnsupportedOperationException("Cannot get open session with snapshot data source");
  }

  @Override
  public Date getLastUpdateForProfile(String profileCode) {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public Date getLastUpdateForOpenSession(String profileCode, String user) {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public Date getDefinitionLastUpdateInProfile(String profileCode) {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  private static DomainObjectImpl buildDomainObject(Element element, List<RegionVersion> versions,
      Map<String, DomainObjectTypeImpl> types) {
    DomainObjectImpl domainObject = new DomainObjectImpl(element.id(), element.code(), element.name(),
        element.description(), types.get(Integer.toString(element.type().id())), element.parentId(), true);
    domainObject.setIdToSelectChildren(domainObject.getId());
    // Elements without a version number keep a null region and therefore always pass the version
    // filter in getObjectsById.
    if (element.versionNumber() != null) {
      domainObject.setRegion(getRegion(element, versions));
    }
    return domainObject;
  }

  private static RegionCached getRegion(Element element, List<RegionVersion> versions) {
    // Matches on both region code and version number; if nothing matches, IllegalStateException
    // aborts the whole getObjectsById call.
    RegionVersion regionVersion = versions.stream()
        .filter(version -> Objects.equals(version.getRegion(), element.regionCode()))
        .filter(version -> Objects.equals(version.getNumber(), element.versionNumber()))
        .findAny().orElseThrow(() -> new IllegalStateException(
            "Cannot find element version " + element.versionNumber() + " Region "
                + element.regionCode() + ")"));
    return new RegionCached(regionVersion.getRegion(), regionVersion.getNumber(), regionVersion.getId());
  }

  /**
   * Copies the collection's definition fields onto a new runtime type and adds one attribute
   * definition per entry of attrs, in list order.
   */
  private static DomainObjectTypeImpl buildType(CollectionElement element) {
    var type = new DomainObjectTypeImpl(element.id(), element.code(), element.name());
    type.setCollectionType(element.collectionTypeId());
    type.setTypeCode(element.typeCode());
    type.setTypeId(element.typeId());
    type.setRootCollection(element.root());
    type.setTypeNature(element.typeNature());
    type.setOrder(element.order());
    type.setParentTypeCode(element.parentTypeCode());
    type.setMultiple(element.multiple());
    type.setVisible(element.visible());
    element.attrs().forEach(
        a -> type.addAttributeDefinition(
            new AttributeDefinitionImpl(a.attrType(), a.code(), a.name(), a.description(), a.groupName())));
    return type;
  }

  private static List<DomainAttributeLoadWrapper> buildExtraAttributes(List<ElementAttributeExtra> attributes,
      Element element) {
    return attributes.stream()
        .map(attribute -> new DomainAttributeLoadWrapper(buildExtraAttribute(attribute, element))).toList();
  }

  private static List<DomainAttributeLoadWrapper> buildAttributes(List<ElementAttribute> attributes, Element element) {
    return attributes.stream().map(a -> new DomainAttributeLoadWrapper(buildAttribute(a, element))).toList();
  }

  private static DomainAttributeDto buildExtraAttribute(ElementAttributeExtra a, Element element) {
    // refType is used twice: as the string type and parsed by Type.valueOf, which throws
    // IllegalArgumentException for a name that is not a Type constant.
    DomainAttributeDto domainAttributeDto = new DomainAttributeDto(a.id(), element.id(), a.attrCode());
    domainAttributeDto.setType(a.refType());
    domainAttributeDto.setName(a.attrName());
    domainAttributeDto.setRawValue(a.attrValue());
    domainAttributeDto.setRawType(Type.valueOf(a.refType()));
    // A new type object is built for every attribute and is not shared with the map from
    // getTypesByCode.
    domainAttributeDto.setDomainType(buildType(element.type()));
    return domainAttributeDto;
  }

  private static DomainAttributeDto buildAttribute(ElementAttribute attribute, Element element) {
    // The name and description come from the type's attribute definition with the same code;
    // orElseThrow raises NoSuchElementException when the type has none.
    AttributeType attributeType = element.type().attrs().stream()
        .filter(attributeType1 -> attributeType1.code().equals(attribute.attrCode())).findAny().orElseThrow();
    DomainAttributeDto domainAttributeDto = new DomainAttributeDto(attribute.id(), element.id(),
        attribute.attrCode());
    domainAttributeDto.setRawType(Type.valueOf(attribute.refType()));
    // For regular attributes the raw value is taken from refName.
    domainAttributeDto.setRawValue(attribute.refName());
    domainAttributeDto.setName(attributeType.name());
    domainAttributeDto.setDescription(attributeType.description());
    domainAttributeDto.setDomainType(buildType(element.type()));
    return domainAttributeDto;
  }
}
