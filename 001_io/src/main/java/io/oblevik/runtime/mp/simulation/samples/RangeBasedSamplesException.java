/*
 * Unchecked, package-private exception raised when a range cannot build an iterator for its
 * element type.
 */
package io.oblevik.runtime.mp.simulation.samples;

class RangeBasedSamplesException extends RuntimeException {

	private static final long serialVersionUID = -4471382484732556301L;


	RangeBasedSamplesException(String message) {
		super(message);
	}    

	
}
