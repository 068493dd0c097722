/*
 * Names the two kinds of sample sources, list based and range based.
 */
package io.oblevik.runtime.mp.simulation.samples;

public enum SamplesType {

	LIST_BASED,
	RANGE_BASED;

}
