/*
 * Holds one domain object type: its fixed id, code and name, its settings, its links to parent and
 * child types, and its attribute definitions kept both as a list and indexed by code. Builders
 * wire types together through the add methods. Readers get freshly sorted copies, with types
 * ordered by their order value and attributes by group and then order. Equality and hashing rest
 * on the id, and equals also requires matching names.
 */
package io.oblevik.runtime.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

public class DomainObjectTypeImpl implements DomainObjectType
{
	@Getter private final Integer id;
	@Getter private final String code;
	@Getter private final String name;

	/**
	 * The two link lists accept duplicates and are never handed out directly, because the getters
	 * return sorted copies.
	 */
	private List<DomainObjectType> parentTypes = new ArrayList<>();
	private List<DomainObjectType> childrenTypes = new ArrayList<>();
	private List<AttributeDefinition> attributeDefinitions = new ArrayList<>();
	/**
	 * Lookup index for getAttributeDefinition, filled together with attributeDefinitions by
	 * addAttributeDefinition.
	 */
	private Map<String, AttributeDefinition> attributeDefinitionMap = new HashMap<>();

	@Getter @Setter private Integer collectionType;
	@Getter @Setter private Integer typeId;
	@Getter @Setter private String typeCode;
	@Getter @Setter private String typeName;
	@Getter @Setter private boolean multiple;
	@Getter @Setter private boolean visible;
	@Getter @Setter private boolean rootCollection;
	@Getter @Setter private String parentTypeCode;
	@Getter @Setter private String typeNature;
	@Getter @Setter private int order;

	private Comparator<DomainObjectType> comparator = new CollectionComparator();
	private Comparator<AttributeDefinition> attrComparator = new AttrComparator();

	public DomainObjectTypeImpl(int id, String code, String name)
	{
		this.id = id;
		this.code = code;
		this.name = name;
	}

	@Override
	public List<DomainObjectType> getParentTypes()
	{
		// Sorting a copy keeps the stored insertion order and stops callers from changing the
		// links; every element must be a DomainObjectTypeImpl, or the comparator throws
		// ClassCastException.
		List<DomainObjectType> copy = new ArrayList<>(parentTypes);
		copy.sort(comparator);
		return copy;
	}

	public void addParentTypes(DomainObjectTypeImpl parentType)
	{
		parentTypes.add(parentType);
	}

	@Override
	public List<DomainObjectType> getChildrenTypes()
	{
		List<DomainObjectType> copy = new ArrayList<>(childrenTypes);
		copy.sort(comparator);
		return copy;
	}

	public void addChildrenTypes(DomainObjectTypeImpl childrenType)
	{
		childrenTypes.add(childrenType);
	}

	@Override
	public List<AttributeDefinition> getAttributeDefinitions()
	{
		List<AttributeDefinition> copy = new ArrayList<>(attributeDefinitions);
		copy.sort(attrComparator);
		return copy;
	}

	@Override
	public AttributeDefinition getAttributeDefinition(String code)
	{
		return attributeDefinitionMap.get(code);
	}

	public void addAttributeDefinition(AttributeDefinition attrDefinition)
	{
		// A second definition with the same code is stored twice in the list, while the map keeps
		// only the latest one.
		attributeDefinitions.add(attrDefinition);
		attributeDefinitionMap.put(attrDefinition.getCode(), attrDefinition);
	}

	/** @return parent type code + compatible symbol + code */
	public String getFullCode()
	{
		// A parent code "order" and code "item" give "order[item]"; a null parent code appears as
		// the text null.
		return DomainTokenResolver.resolveFullToken(parentTypeCode, code);
	}

	@Override
	public String toString()
	{
		return "MppDomainObjectTypeDto [id=" + id + ", code=" + code + ", name=" + name + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		// Uses the id only, which stays consistent with equals because equal objects must share an
		// id.
		result = prime * result + id.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		DomainObjectTypeImpl other = (DomainObjectTypeImpl) obj;
		if (!id.equals(other.id))
			return false;

		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else
			if (!name.equals(other.name))
				return false;

		return true;
	}

	private final class CollectionComparator implements Comparator<DomainObjectType>
	{
		@Override
		public int compare(DomainObjectType o1, DomainObjectType o2)
		{
			return Integer.compare(((DomainObjectTypeImpl) o1).getOrder(), ((DomainObjectTypeImpl) o2).getOrder());
		}
	}

	final class AttrComparator implements Comparator<AttributeDefinition>
	{
		@Override
		public int compare(AttributeDefinition o1, AttributeDefinition o2)
		{
			// The arguments are swapped, so groups sort in descending text order; null or blank
			// group names are trimmed to empty and land last, so groups "B", "A" and "" come out
			// in that order. Ties fall back to ascending order values, which needs
			// AttributeDefinitionImpl instances.
			int groupCompare = StringUtils.trimToEmpty(o2.getGroupName()).compareTo(StringUtils.trimToEmpty(o1.getGroupName()));
			if (groupCompare == 0)
			{
				return Integer.compare(((AttributeDefinitionImpl) o1).getOrder(), ((AttributeDefinitionImpl) o2).getOrder());
			}
			else
				return groupCompare;
		}
	}

}
