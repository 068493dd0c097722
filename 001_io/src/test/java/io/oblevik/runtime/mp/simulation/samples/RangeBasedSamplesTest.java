/*
 * Checks RangeBasedSamples, an iterable over a range from start to end with a step, for Integer,
 * BigDecimal and Date. Dates step along a calendar field chosen by an optional step type. Each
 * iteration starts again from the start, and an exhausted iterator throws NoSuchElementException.
 * Element types the class does not handle fail when the iterator is created.
 */
package io.oblevik.runtime.mp.simulation.samples;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RangeBasedSamplesTest {

    @Test
    void iteratesIntegerDecimalAndDateRanges() {
        // 1 to 10 with step 3 gives 1, 4, 7 and 10, and the end is included when it is hit
        // exactly.
        assertThat(new RangeBasedSamples<>(Integer.class, 1, 10, new BigDecimal("3"))).containsExactly(1, 4, 7, 10);
        // The values after the start have scale 4 ("0.2500"), while the start keeps its own text
        // "0".
        assertThat(new RangeBasedSamples<>(BigDecimal.class, BigDecimal.ZERO, BigDecimal.ONE, new BigDecimal("0.25")))
                .map(BigDecimal::toPlainString).containsExactly("0", "0.2500", "0.5000", "0.7500", "1.0000");
        assertThat(new RangeBasedSamples<>(BigDecimal.class, BigDecimal.ZERO, new BigDecimal("0.5"), new BigDecimal("0.125")))
                .map(BigDecimal::toPlainString).containsExactly("0", "0.1250", "0.2500", "0.3750", "0.5000");
        // Each month step is taken from the previous value. Jan 31 becomes Feb 29 in 2024, then
        // the 29th carries on to Mar 29 and Apr 29. May 29 is past Apr 30, so iteration stops.
        assertThat(new RangeBasedSamples<>(Date.class, date("2024-01-31T00:00"), date("2024-04-30T00:00"), BigDecimal.ONE, "mc"))
                .containsExactly(date("2024-01-31T00:00"), date("2024-02-29T00:00"), date("2024-03-29T00:00"), date("2024-04-29T00:00"));

        RangeBasedSamples<Integer> once = new RangeBasedSamples<>(Integer.class, 1, 2, BigDecimal.ONE);
        Iterator<Integer> it = once.iterator();
        it.next();
        it.next();
        // The iterator is spent, but the same object iterates again from the start.
        assertThatThrownBy(it::next).isInstanceOf(NoSuchElementException.class);
        assertThat(once).containsExactly(1, 2);
        // String is not a supported element type, so creating the iterator throws.
        assertThatThrownBy(() -> new RangeBasedSamples<>(String.class, "a", "b", BigDecimal.ONE).iterator())
                .isInstanceOf(RangeBasedSamplesException.class);
    }

    /**
     * The second element shows the field each step type moves. "m" with 30 moves minutes, "g" with
     * 12 moves hours and "r" moves years. With no step type the step is a day. A step of 1.9 still
     * moves one day, so the fraction is dropped.
     */
    @ParameterizedTest
    @CsvSource(value = {"m, 30, 2024-01-01T00:30", "g, 12, 2024-01-01T12:00", "r, 1, 2025-01-01T00:00",
            "NULL, 1, 2024-01-02T00:00", "d, 1.9, 2024-01-02T00:00"}, nullValues = "NULL")
    void theStepTypeChoosesTheCalendarField(String stepType, BigDecimal step, String second) {
        assertThat(new RangeBasedSamples<>(Date.class, date("2024-01-01T00:00"), date("2025-06-01T00:00"), step, stepType))
                .element(1).isEqualTo(date(second));
    }

    @Test
    void aRangeOfOneValueYieldsThatValue() {
        assertThat(new RangeBasedSamples<>(Integer.class, 5, 5, BigDecimal.ONE)).containsExactly(5);
        assertThat(new RangeBasedSamples<>(BigDecimal.class, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE)).containsExactly(BigDecimal.ONE);
        Date d = date("2024-01-01T00:00");
        assertThat(new RangeBasedSamples<>(Date.class, d, d, BigDecimal.ONE)).containsExactly(d);
        // When the start equals the end, the range yields that single value. When the start is
        // past the end, it yields nothing.
        assertThat(new RangeBasedSamples<>(Integer.class, 6, 5, BigDecimal.ONE)).isEmpty();
    }

    /**
     * Uses the system zone, so the expected dates and the dates built by the samples match in the
     * same zone.
     */
    private static Date date(String iso) {
        return Date.from(LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant());
    }
}
