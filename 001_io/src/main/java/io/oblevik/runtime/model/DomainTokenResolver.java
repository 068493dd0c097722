package io.oblevik.runtime.model;

/**
 * Static helper only; the private constructor throws so it is never instantiated, even by
 * reflection.
 */
public class DomainTokenResolver
{
	private DomainTokenResolver()
	{
		throw new UnsupportedOperationException("util class");
	}
	/** @return parent type code + compatible symbol + code */
	public static String resolveFullToken(String typeCode, String elementCode)
	{
		// For example, typeCode "policy" and elementCode "premium" give "policy[premium]".
		return typeCode + "[" + elementCode + "]";
	}

}
