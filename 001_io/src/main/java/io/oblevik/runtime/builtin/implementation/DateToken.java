/*
 * Time units accepted by util functions, each with a short and a full spelling. find resolves user
 * text to a constant, and toTemporalAmount turns a count into the matching Period or Duration. The
 * static block builds the token lists used in error messages.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
enum DateToken {

SECOND("s", "seconds"),
MINUTE("m", "minutes"),
HOUR("h", "hours"),
DAY("d", "days"),
MONTH("M", "months"),
YEAR("Y", "years");

static DateToken find(String text) {
    for (DateToken token : values()) {
        // Short tokens match case-sensitively, so m means minutes and M means months, while full
        // names ignore case.
        if (token.shortToken.equals(text) || token.fullToken.equalsIgnoreCase(text)) {
            return token;
        }
    }
    throw new OblevikRuntimeException("Unrecognized time token: " + text + ", allowed values: " + Arrays.toString(FULL_TOKENS) + " or " +
                                     Arrays.toString(SHORT_TOKENS));
}

/**
 * Day-based units produce a Period and time units a Duration; LocalDate rejects a Duration when it
 * is added.
 */
TemporalAmount toTemporalAmount(int amount) {
    return switch (this) {
        case SECOND -> Duration.ofSeconds(amount);
        case MINUTE -> Duration.ofMinutes(amount);
        case HOUR -> Duration.ofHours(amount);
        case DAY -> Period.ofDays(amount);
        case MONTH -> Period.ofMonths(amount);
        case YEAR -> Period.ofYears(amount);
    };
}

private final String shortToken;
private final String fullToken;

private static final String[] SHORT_TOKENS;
private static final String[] FULL_TOKENS;
public static final String ACCEPTABLE_TOKENS;

static {
    // Runs after the constants exist, listing tokens in declaration order for the find error and
    // ACCEPTABLE_TOKENS.
    SHORT_TOKENS = Arrays.stream(values()).map(token -> token.shortToken).toArray(String[]::new);
    FULL_TOKENS = Arrays.stream(values()).map(token -> token.fullToken).toArray(String[]::new);
    ACCEPTABLE_TOKENS = Arrays.toString(FULL_TOKENS) + " or " + Arrays.toString(SHORT_TOKENS);
}
}
