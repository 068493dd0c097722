/*
 * Minimal contract for runtime elements: a name and a region version id.
 */
package io.oblevik.runtime.model;

public interface Element
{
	String getName();
	int getRegionVersionId();
}
