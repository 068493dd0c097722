/*
 * Exposes a DomainObjectType's code, name, parent and child types and attribute definitions to
 * scripts by plain delegation to the wrapped type.
 */
package io.oblevik.runtime.rhino.domain;

import io.oblevik.runtime.model.AttributeDefinition;
import io.oblevik.runtime.model.DomainObjectType;

import java.util.List;

public class RhinoDomainType {
	
	private final DomainObjectType type;
	
	public RhinoDomainType(DomainObjectType type) {
		this.type = type;
	}

	public String getCode() {
		return type.getCode();
	}
	
	public String getName() {
		return type.getName();
	}
	
	/**
	 * The lists hold raw DomainObjectType items, not RhinoDomainType wrappers.
	 */
	public List<DomainObjectType> getParents() {
		return type.getParentTypes();
	}
	
	public List<DomainObjectType> getChildren() {
		return type.getChildrenTypes();
	}
	
	public List<AttributeDefinition> getAttributes() {
		return type.getAttributeDefinitions();
	}
	
	@Override
	public String toString() {
		// Prints as "RhinoDomainType[" plus the type code plus "]".
		return RhinoDomainType.class.getSimpleName() + '[' + getCode() + ']';
	}
}
