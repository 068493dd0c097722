/*
 * Steps a BigDecimal range by adding the step and rounding each result to four decimals, while
 * bound checks compare values at two decimals.
 */
package io.oblevik.runtime.mp.simulation.samples.iterator;

import io.oblevik.runtime.mp.simulation.samples.RangeBasedSamples;

import java.math.BigDecimal;

public class BigDecimalRangeIterator extends BaseRangeIterator<BigDecimal> {

    public BigDecimalRangeIterator(RangeBasedSamples<BigDecimal> sampler) {
        super(sampler);
    }

    @Override
    protected int compare(BigDecimal val1, BigDecimal val2) {
        // Compares at two decimals; values with more than two significant decimals are
        // rounded half-up before comparison.
        return val1.setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(val2.setScale(2, BigDecimal.ROUND_HALF_UP));
    }

	@Override
	protected BigDecimal computeNext(final BigDecimal current, final BigDecimal step) {
		return sum(((current == null) ? samples.getMin() : current), step);
	}

    private static BigDecimal sum(BigDecimal val1, BigDecimal val2) {
    	BigDecimal result = val1.add(val2);
    	// Example: 0.1 plus 0.05 gives 0.1500. With max 0.149, both values round to 0.15 for the
    	// comparison, so 0.1500 is still included.
    	return result.setScale(4, BigDecimal.ROUND_HALF_UP);
    }

}
