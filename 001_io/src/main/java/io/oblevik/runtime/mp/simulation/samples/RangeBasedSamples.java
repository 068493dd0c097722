/*
 * Describes a range of values from min to max in fixed steps and builds an iterator that matches
 * the element type. The class token chooses the iterator. BigDecimal, Integer and Date are
 * supported; any other type fails only when iterator() is called, not at construction.
 */
package io.oblevik.runtime.mp.simulation.samples;

import io.oblevik.runtime.mp.simulation.samples.iterator.BigDecimalRangeIterator;
import io.oblevik.runtime.mp.simulation.samples.iterator.DateRangeIterator;
import io.oblevik.runtime.mp.simulation.samples.iterator.IntegerRangeIterator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import lombok.Getter;

@Getter
public class RangeBasedSamples<V> implements Samples<V> {

    private V min;
    private V max;
    private BigDecimal step;
    private Class<V> type;
    /**
     * Used only by Date ranges to pick the calendar unit of the step; it is null when the
     * four-argument constructor is used.
     */
    private String stepType;

    public RangeBasedSamples(Class<V> type, V min, V max, BigDecimal step) {
        this.type = type;
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public RangeBasedSamples(Class<V> type, V min, V max, BigDecimal step, String stepType) {
        this(type, min, max, step);
        this.stepType = stepType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<V> iterator() {
        if (BigDecimal.class.equals(type)) {
            return (Iterator<V>) new BigDecimalRangeIterator((RangeBasedSamples<BigDecimal>) this);
        } else if (Integer.class.equals(type)) {
            return (Iterator<V>) new IntegerRangeIterator((RangeBasedSamples<Integer>) this);
        } else if (Date.class.equals(type)) {
            // A null stepType is replaced with an empty string because a switch on a null String
            // throws; the iterator's switch sends the empty string to its day-step branch.
            return (Iterator<V>) new DateRangeIterator((RangeBasedSamples<Date>) this, (stepType == null) ? "" : stepType );
        } else {
            // Raised on every iterator() call for an unsupported type, so a bad range can be built
            // without error and only fails when it is iterated.
            throw new RangeBasedSamplesException("input series cannot be used for iteration or is not correctly defined in Context");
        }

    }

}
