/*
 * Walks a range upward from min by step and stops before the first value that would exceed max, so
 * max itself is included. Subclasses supply the step arithmetic and the ordering. A null current
 * means iteration has not started. hasNext computes the candidate value itself, so each step after
 * the first is computed twice.
 */
package io.oblevik.runtime.mp.simulation.samples.iterator;

import io.oblevik.runtime.mp.simulation.samples.RangeBasedSamples;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

abstract class BaseRangeIterator<V> implements Iterator<V> {

    protected RangeBasedSamples<V> samples;
    protected V current;

    BaseRangeIterator(RangeBasedSamples<V> sampler) {
        samples = sampler;
    }

    /**
     * Does nothing, so a caller's remove() call has no effect on the range.
     */
    @Override
    public void remove() {
    }

    @Override
    public V next() {
        if (Objects.isNull(current)) {
            current = samples.getMin();
            return current;
        } else if (hasNext()) {
            current = computeNext(current, samples.getStep());
            return current;
        } else {
            throw new NoSuchElementException();
        }

    }

    @Override
    public boolean hasNext() {
        // Before the first call the next value is min itself.
        return compare(Objects.isNull(current) ? samples.getMin() : computeNext(current, samples.getStep()), samples.getMax()) < 1;
    }

    protected abstract V computeNext(final V current, final BigDecimal step);
    protected abstract int compare(final V val1, final V val2);
}
