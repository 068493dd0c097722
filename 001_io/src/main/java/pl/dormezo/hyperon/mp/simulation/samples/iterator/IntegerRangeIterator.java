/*
 * Integer steps for a range walk: with no previous value it starts at the sampler's minimum, then
 * adds step.intValue(), which drops any fraction (a step of 2.7 adds 2); ordering is natural
 * Integer order.
 */
package pl.dormezo.hyperon.mp.simulation.samples.iterator;

import java.math.BigDecimal;

import pl.dormezo.hyperon.mp.simulation.samples.RangeBasedSamples;

public class IntegerRangeIterator extends BaseRangeIterator<Integer> {

    public IntegerRangeIterator(RangeBasedSamples<Integer> sampler) {
        super(sampler);
    }

    @Override
    protected Integer computeNext(Integer previous, BigDecimal step) {
        if (previous == null) {
            return samples.getMin().intValue();
        } else {
            return previous + step.intValue();
        }
    }

    @Override
    protected int compare(Integer left, Integer right) {
        return left.compareTo(right);
    }
}
