/*
 * Steps an Integer range by adding the step truncated to an int, so a step of 2.7 adds 2; values
 * compare numerically.
 */
package io.oblevik.runtime.mp.simulation.samples.iterator;

import io.oblevik.runtime.mp.simulation.samples.RangeBasedSamples;

import java.math.BigDecimal;

public class IntegerRangeIterator extends BaseRangeIterator<Integer> {

    public IntegerRangeIterator(RangeBasedSamples<Integer> sampler) {
        super(sampler);
    }

	@Override
	protected Integer computeNext(final Integer current, final BigDecimal step) {
		return (current == null) ?
				samples.getMin()
					:
				current + step.intValue();
	}

    @Override
    protected int compare(Integer val1, Integer val2) {
        return val1.compareTo(val2);
    }
}
