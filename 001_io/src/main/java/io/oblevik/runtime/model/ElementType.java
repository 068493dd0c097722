/*
 * Enumerates the element kinds: parameters, functions, domain objects and flows.
 */
package io.oblevik.runtime.model;

public enum ElementType
{
	PARAMETER,
	FUNCTION,
	DOMAIN_OBJECT,
	FLOW
}
