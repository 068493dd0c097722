/*
 * Checks the engine's value types: each type turns text into a value holder and back into one
 * canonical text, refuses text it cannot read, converts only the Java values it knows, and orders
 * its holders. The last test checks that IdentifyValueUtil picks the most specific holder for a
 * piece of text. Every test relies on the types installed by the one-time setup.
 */
package io.oblevik.runtime.engine.types;

import io.oblevik.runtime.builtin.utils.IdentifyValueUtil;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.date.LocalDateType;
import io.oblevik.runtime.engine.types.datetime.DatetimeType;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeType;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.type.BooleanType;
import io.oblevik.runtime.type.TypesDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TypesTest {

    /**
     * Runs once before any test and installs the eight value types into OblevikContext. The
     * integer slot takes io.oblevik.runtime.type.IntegerType, not the engine IntegerType imported
     * above and used in the cases.
     */
    @BeforeAll
    static void types() {
        OblevikContext.initialize(new TypesDto(new StringType(), new NumberType(), new io.oblevik.runtime.type.IntegerType(),
                new BooleanType(), new DateType(), new DatetimeType(), new LocalDateType(), new LocalDateTimeType()));
    }

    /**
     * Each case gives a type, an input and the text that encode must return. For example, " 1,50 "
     * is trimmed, read with a decimal comma and loses its trailing zero to give "1.5". "7.0" is
     * accepted as an integer because its fraction is zero. A datetime given only a date gets
     * midnight, and LocalDateType also reads the compact form "20240105".
     */
    static Stream<Arguments> canonical() {
        return Stream.of(
                Arguments.of(new NumberType(), " 1,50 ", "1.5"),
                Arguments.of(new NumberType(), "-0.250", "-0.25"),
                Arguments.of(new IntegerType(), "42", "42"),
                Arguments.of(new IntegerType(), "7.0", "7"),
                Arguments.of(new DateType(), "2024-01-05", "2024-01-05"),
                Arguments.of(new DatetimeType(), "2024-01-05 10:30", "2024-01-05 10:30:00"),
                Arguments.of(new DatetimeType(), "2024-01-05", "2024-01-05 00:00:00"),
                Arguments.of(new LocalDateType(), "20240105", "2024-01-05"),
                Arguments.of(new LocalDateTimeType(), "2024-01-05T10:30", "2024-01-05 10:30:00"),
                Arguments.of(new LocalDateTimeType(), "2024-01-05 10:30:15", "2024-01-05 10:30:15"));
    }

    @ParameterizedTest
    @MethodSource("canonical")
    @SuppressWarnings({"unchecked", "rawtypes"})
    void decodesToCanonicalText(Type type, String text, String encoded) {
        // Round trip: decode the input, then encode the holder, and compare with the canonical
        // text.
        assertThat(type.encode(type.decode(text))).isEqualTo(encoded);
        // Blank text does not throw. It gives a holder whose isNull is true, and encoding that
        // holder gives null rather than an empty string.
        ValueHolder blank = type.decode("  ");
        assertThat(blank.isNull()).isTrue();
        assertThat(type.encode(blank)).isNull();
    }

    /**
     * Each input must make decode throw IllegalArgumentException. IntegerType refuses "1.5"
     * because it has a real fraction, unlike "7.0". DatetimeType refuses the "T" separator that
     * LocalDateTimeType accepts.
     */
    static Stream<Arguments> refused() {
        return Stream.of(
                Arguments.of(new NumberType(), "12abc"),
                Arguments.of(new IntegerType(), "1.5"),
                Arguments.of(new DateType(), "05/01/2024"),
                Arguments.of(new DatetimeType(), "2024-01-05T10:30"),
                Arguments.of(new LocalDateType(), "tomorrow"));
    }

    @ParameterizedTest
    @MethodSource("refused")
    void refusesTextItCannotRead(Type<?> type, String text) {
        assertThatThrownBy(() -> type.decode(text)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void convertsOwnJavaTypesAndRefusesOthers() {
        // An int 3 converts to a number whose text is "3". A BigDecimal 8.00 converts to the Long
        // 8. A Date at epoch 0 gives the long 0.
        assertThat(new NumberType().convert(3).getString()).isEqualTo("3");
        assertThat(new IntegerType().convert(new BigDecimal("8.00")).getValue()).isEqualTo(8L);
        assertThat(new DateType().convert(new Date(0)).getLong()).isZero();
        // 2.5 has a fraction, so IntegerType refuses it. An arbitrary Object is refused with a
        // message starting "conversion not supported".
        assertThatThrownBy(() -> new IntegerType().convert(2.5)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new NumberType().convert(new Object()))
                .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("conversion not supported");
    }

    @Test
    void comparesNullsFirstNumbersByValueDatesByInstant() {
        NumberHolder five = new NumberHolder(new BigDecimal("5.0"));
        // Number and integer holders compare by numeric value, so 5.0 equals 5 and 5.0 is below 6.
        assertThat(five.compareTo(new IntegerHolder(5L))).isZero();
        assertThat(five.compareTo(new IntegerHolder(6L))).isNegative();
        // A null value sorts before any value, even -100, and two null holders compare as equal.
        assertThat(new NumberHolder(null).compareTo(new IntegerHolder(-100L))).isNegative();
        assertThat(five.compareTo(new NumberHolder(null))).isPositive();
        // equals and hashCode ignore scale, so 5.0 and 5 are equal and hash alike.
        assertThat(five).isEqualTo(new NumberHolder(new BigDecimal("5"))).hasSameHashCodeAs(new NumberHolder(new BigDecimal("5")));
        // Date holders compare by instant: 1000 ms is before 2000 ms, even though the second
        // holder comes from convert.
        assertThat(new DateHolder(new Date(1000)).compareTo(new DateType().convert(new Date(2000)))).isNegative();
        assertThat(new StringHolder("b").compareTo(new StringHolder("a"))).isPositive();
        assertThat(new LocalDateHolder(null).compareTo(new LocalDateHolder(null))).isZero();
    }

    /**
     * The expected holder is the most specific one. "20240105" becomes an IntegerHolder, not a
     * LocalDateHolder, so identify tries integer before the compact date form. "yes" becomes a
     * BooleanHolder whose text is "true".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "2024-01-05 10:30:00 | LocalDateTimeHolder | 2024-01-05 10:30:00",
            "2024-01-05          | LocalDateHolder     | 2024-01-05",
            "20240105            | IntegerHolder       | 20240105",
            "-17                 | IntegerHolder       | -17",
            "1.5                 | NumberHolder        | 1.5",
            "yes                 | BooleanHolder       | true",
            "abc                 | StringHolder        | abc"})
    void identifiesTextAsTheMostSpecificType(String text, String holder, String value) {
        ValueHolder identified = IdentifyValueUtil.identify(text).orElseThrow();
        assertThat(identified.getClass().getSimpleName()).isEqualTo(holder);
        assertThat(identified.getString()).isEqualTo(value);
    }
}
