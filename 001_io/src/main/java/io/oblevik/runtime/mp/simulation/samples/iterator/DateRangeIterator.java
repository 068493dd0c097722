/*
 * Steps a Date range with Calendar arithmetic. stepType picks the calendar field that the step's
 * integer part is added to, and any other value, including the empty one, adds days. Bounds are
 * compared as instants.
 */
package io.oblevik.runtime.mp.simulation.samples.iterator;

import io.oblevik.runtime.mp.simulation.samples.RangeBasedSamples;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class DateRangeIterator extends BaseRangeIterator<Date> {

    private static final String MINUTE_CHAR = "m";
    private static final String HOUR_CHAR = "g";
    private static final String MONTH_CHAR = "mc";
    private static final String YEAR_CHAR = "r";

    private String stepType;

    public DateRangeIterator(RangeBasedSamples<Date> sampler, String stepType) {
        super(sampler);
        this.stepType = stepType;
    }

	@Override
	protected Date computeNext(final Date current, final BigDecimal step) {
        // Calendar.getInstance uses the default time zone and locale, so hour, month and year
        // steps follow local calendar rules.
        Calendar cal = Calendar.getInstance();
        cal.setTime((current == null) ? samples.getMin() : current);

        switch (stepType) {
            case MINUTE_CHAR:
                // intValue drops the fraction, so a step of 1.5 adds one unit; this applies in
                // every branch.
                cal.add(Calendar.MINUTE, step.intValue());
                break;
            case HOUR_CHAR:
                cal.add(Calendar.HOUR_OF_DAY, step.intValue());
                break;
            case MONTH_CHAR:
                // Calendar.add clamps the day, so adding one month to the 31st lands on the last
                // day of a shorter month.
                cal.add(Calendar.MONTH, step.intValue());
                break;
            case YEAR_CHAR:
                cal.add(Calendar.YEAR, step.intValue());
                break;
            default:
                cal.add(Calendar.DATE, step.intValue());
                break;
        }

        return cal.getTime();
	}

    @Override
    protected int compare(Date val1, Date val2) {
        return val1.compareTo(val2);
    }


}
