/*
 * Checks that RhinoDate.parse recognises dates written year first with dashes or slashes, day
 * first with dashes or dots, and without separators, optionally followed by minutes, seconds and
 * milliseconds. It also checks that the format methods write the dates back; expected values are
 * read through formatTimestamp as yyyy-MM-dd HH:mm:ss.SSS.
 */
package io.oblevik.runtime.rhino;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RhinoDateTest {

    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "2024-01-31,              2024-01-31 00:00:00.000",
            "31-01-2024,              2024-01-31 00:00:00.000",
            "31.01.2024,              2024-01-31 00:00:00.000",
            "20240131,                2024-01-31 00:00:00.000",
            "2024/01/31 10:15,        2024-01-31 10:15:00.000",
            "31-01-2024 10:15:30,     2024-01-31 10:15:30.000",
            "2024-01-31 10:15:30.250, 2024-01-31 10:15:30.250"})
    void parseGuessesTheFormat(String text, String timestamp) {
        assertThat(RhinoDate.formatTimestamp(RhinoDate.parse(text))).isEqualTo(timestamp);
    }

    @Test
    void parseOfBlankIsNullAndOfAnImpossibleDateAnError() {
        assertThat(RhinoDate.parse(" ")).isNull();
        // Month 13 is rejected instead of rolling over into the next year.
        assertThatThrownBy(() -> RhinoDate.parse("2024-13-01")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void formatsDatesAndTimestamps() {
        Date date = RhinoDate.parse("2024-02-29 23:59:58.007");
        // Without a pattern, only the date part is written.
        assertThat(RhinoDate.format(date)).isEqualTo("2024-02-29");
        assertThat(RhinoDate.formatTimestamp(date.getTime())).isEqualTo("2024-02-29 23:59:58.007");
        assertThat(RhinoDate.format(date, "dd/MM/yyyy HH:mm")).isEqualTo("29/02/2024 23:59");
        assertThat(RhinoDate.format(null)).isNull();
    }

    @Test
    void daysBetweenCountsWholeDaysAlsoBefore1970() {
        // The first pair lies half a second short of a full day and counts as zero; the second
        // pair is exactly 24 hours apart and counts as one.
        assertThat(RhinoDate.getDaysBetween(RhinoDate.parse("1960-01-01 10:00:00.500"), RhinoDate.parse("1960-01-02 10:00:00.000")))
                .isZero();
        assertThat(RhinoDate.getDaysBetween(RhinoDate.parse("1960-01-01 10:00:00.500"), RhinoDate.parse("1960-01-02 10:00:00.500")))
                .isEqualTo(1);
    }
}
