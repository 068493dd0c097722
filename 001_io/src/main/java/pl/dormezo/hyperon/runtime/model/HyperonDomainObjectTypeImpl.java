/*
 * Models one domain object type: a fixed id, code and name, plus setter-filled metadata, links to
 * parent and child types, and its attribute definitions. Attribute definitions are kept both as an
 * insertion-ordered list and as a map keyed by code. Builders fill the instance through the add
 * methods and setters. The list getters return freshly sorted copies, so callers never see or
 * change the internal order. Related types sort by their order field, and attributes sort by group
 * name descending and then by order. Equality checks id and name, while the hash uses id alone.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HyperonDomainObjectTypeImpl implements HyperonDomainObjectType {

	/**
	 * Boxed, but the only constructor takes an int, so it is never null; hashCode and equals
	 * dereference it without a check.
	 */
	private final Integer id;
	private final String code;
	private final String name;

	private List<HyperonDomainObjectType> parentTypes = new ArrayList<>();
	private List<HyperonDomainObjectType> childrenTypes = new ArrayList<>();
	private List<HyperonAttributeDefinition> attributeDefinitions = new ArrayList<>();
	/**
	 * Lookup index that mirrors attributeDefinitions; both are written only together in
	 * addAttributeDefinition.
	 */
	private Map<String, HyperonAttributeDefinition> attributeDefinitionMap = new HashMap<>();

	private Integer collectionType;
	private Integer typeId;
	private String typeCode;
	private String typeName;

	private boolean multiple;
	private boolean visible;
	private boolean rootCollection;

	private String parentTypeCode;
	private String typeNature;
	private int order;

	/**
	 * Both comparators cast their arguments to the concrete Impl classes, so the lists must hold
	 * only those classes.
	 */
	private Comparator<HyperonDomainObjectType> comparator = new CollectionComparator();
	private Comparator<HyperonAttributeDefinition> attrComparator = new AttrComparator();

	public HyperonDomainObjectTypeImpl(int id, String code, String name) {
		this.id = id;
		this.code = code;
		this.name = name;
	}

	@Override
	public List<HyperonDomainObjectType> getParentTypes() {
		// Sorting a copy leaves parentTypes in insertion order; List.sort is stable, so types with
		// equal order keep the order they were added in.
		List<HyperonDomainObjectType> copy = new ArrayList<>(this.parentTypes);
		copy.sort(comparator);
		return copy;
	}

	/**
	 * Takes only the concrete class, which the cast in CollectionComparator relies on.
	 */
	public void addParentTypes(HyperonDomainObjectTypeImpl parentType) {
		this.parentTypes.add(parentType);
	}

	@Override
	public List<HyperonDomainObjectType> getChildrenTypes() {
		List<HyperonDomainObjectType> copy = new ArrayList<>(this.childrenTypes);
		copy.sort(comparator);
		return copy;
	}

	public void addChildrenTypes(HyperonDomainObjectTypeImpl childrenType) {
		this.childrenTypes.add(childrenType);
	}

	@Override
	public List<HyperonAttributeDefinition> getAttributeDefinitions() {
		List<HyperonAttributeDefinition> copy = new ArrayList<>(this.attributeDefinitions);
		copy.sort(attrComparator);
		return copy;
	}

	@Override
	public HyperonAttributeDefinition getAttributeDefinition(String code) {
		// Returns null when no attribute definition has this code.
		return this.attributeDefinitionMap.get(code);
	}

	public void addAttributeDefinition(HyperonAttributeDefinition attrDefinition) {
		this.attributeDefinitions.add(attrDefinition);
		// A second definition with the same code replaces the first in the map, but the list keeps
		// both.
		this.attributeDefinitionMap.put(attrDefinition.getCode(), attrDefinition);
	}

	public String getFullCode() {
		// Combines parentTypeCode with code through DomainTokenResolver; parentTypeCode stays null
		// until setParentTypeCode is called.
		return DomainTokenResolver.resolveFullToken(this.parentTypeCode, this.code);
	}

	@Override
	public String toString() {
		return "MppDomainObjectTypeDto [id=" + id + ", code=" + code + ", name=" + name + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// Hashing only id stays consistent with equals, because equal objects always share an id.
		result = prime * result + this.id.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		HyperonDomainObjectTypeImpl other = (HyperonDomainObjectTypeImpl) obj;
		if (!this.id.equals(other.id)) {
			return false;
		}
		// Null-safe name comparison: two null names count as equal.
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	public Integer getId() {
		return this.id;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Integer getCollectionType() {
		return this.collectionType;
	}

	public Integer getTypeId() {
		return this.typeId;
	}

	public String getTypeCode() {
		return this.typeCode;
	}

	public String getTypeName() {
		return this.typeName;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isRootCollection() {
		return rootCollection;
	}

	public String getParentTypeCode() {
		return this.parentTypeCode;
	}

	public String getTypeNature() {
		return typeNature;
	}

	public int getOrder() {
		return order;
	}

	public void setCollectionType(Integer collectionType) {
		this.collectionType = collectionType;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setRootCollection(boolean rootCollection) {
		this.rootCollection = rootCollection;
	}

	public void setParentTypeCode(String parentTypeCode) {
		this.parentTypeCode = parentTypeCode;
	}

	public void setTypeNature(String typeNature) {
		this.typeNature = typeNature;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	private final class CollectionComparator implements Comparator<HyperonDomainObjectType>{
		@Override
		public int compare(HyperonDomainObjectType o1, HyperonDomainObjectType o2) {
			// Ascending by order, so types with orders 2 and 1 come out as 1, 2.
			return Integer.compare(((HyperonDomainObjectTypeImpl) o1).getOrder(),
					((HyperonDomainObjectTypeImpl) o2).getOrder());
		}

	}

	final class AttrComparator implements Comparator<HyperonAttributeDefinition> {
		@Override
		public int compare(HyperonAttributeDefinition o1, HyperonAttributeDefinition o2) {
			// The operands are swapped, so group names sort descending; a null or blank group
			// trims to "" and sorts after every named group. For example, groups "B", "A" and null
			// sort as B, A, then the unnamed group.
			int groupCompare = StringUtils.trimToEmpty(o2.getGroupName()).compareTo(StringUtils.trimToEmpty(o1.getGroupName()));
			if (groupCompare == 0) {
				// Inside one group, attributes sort ascending by order; this needs
				// HyperonAttributeDefinitionImpl instances.
				return Integer.compare(((HyperonAttributeDefinitionImpl) o1).getOrder(), ((HyperonAttributeDefinitionImpl) o2).getOrder());
			}
			return groupCompare;
		}
	}

}
