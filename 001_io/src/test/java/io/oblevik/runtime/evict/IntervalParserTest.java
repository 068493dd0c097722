/*
 * Checks how IntervalParser turns an auto-refresh period into milliseconds. It accepts unit
 * suffixes in any case, combined units, a bare number of seconds, and ISO-8601 durations. Null,
 * blank, unknown or overflowing input gives -1 instead of an exception.
 */
package io.oblevik.runtime.evict;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

class IntervalParserTest {

    /**
     * For example, "1h 30m" is 3600000 + 1800000 = 5400000 ms, and a bare "30" counts as seconds,
     * giving 30000. "9999999999999999d" overflows a long once turned into milliseconds, so it
     * gives -1 like any text the parser cannot read.
     */
    @ParameterizedTest(name = "[{0}] -> {1} ms")
    @CsvSource(delimiter = '|', nullValues = "NULL", value = {
            "500ms    | 500",
            "90s      | 90000",
            "15m      | 900000",
            "1h 30m   | 5400000",
            "1H30M    | 5400000",
            "2d       | 172800000",
            "30       | 30000",
            "PT1H     | 3600000",
            "pt15m    | 900000",
            "NULL     | -1",
            "'  '     | -1",
            "hourly   | -1",
            "1x       | -1",
            "PTX      | -1",
            "99999999999999999999 | -1",
            "9999999999999999d    | -1",
            "P999999999999D       | -1"})
    void parsesAutoRefreshPeriods(String text, long millis) {
        assertThat(IntervalParser.parse(text)).isEqualTo(millis);
    }
}
