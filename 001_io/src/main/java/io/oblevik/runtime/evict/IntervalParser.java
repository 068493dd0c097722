package io.oblevik.runtime.evict;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the auto-refresh period of a parameter into milliseconds. Accepted: an ISO-8601 duration
 * ("PT1H30M") or one or more numbers with a unit, "ms", "s", "m", "h" or "d" ("1h 30m", "90s");
 * a number without a unit is seconds. Text that does not parse gives -1.
 */
final class IntervalParser {

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");
    private static final Pattern WHOLE = Pattern.compile("(?>\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*)+");

    private IntervalParser() {
        throw new UnsupportedOperationException("util class");
    }

    static long parse(String periodText) {
        if (periodText == null || periodText.isBlank()) {
            return -1;
        }
        String text = periodText.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("p")) {
            try {
                return Duration.parse(text.toUpperCase(Locale.ROOT)).toMillis();
            } catch (DateTimeParseException | ArithmeticException e) {
                return -1;
            }
        }
        if (!WHOLE.matcher(text).matches()) {
            return -1;
        }
        long millis = 0;
        Matcher m = PART.matcher(text);
        try {
            while (m.find()) {
                millis = Math.addExact(millis, Math.multiplyExact(Long.parseLong(m.group(1)), unit(m.group(2))));
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
        return millis;
    }

    private static long unit(String unit) {
        if (unit == null) {
            return 1_000L;
        }
        switch (unit) {
            case "ms":
                return 1L;
            case "s":
                return 1_000L;
            case "m":
                return 60_000L;
            case "h":
                return 3_600_000L;
            default:
                return 86_400_000L;
        }
    }

}
