/*
 * Exercises ParamValueImpl over a fixture of two rows that share one column map. It covers reads
 * by name, index and row, conversions between holder types, the errors for conversions that cannot
 * be made, and the empty and blank cases. Reads without a row index use the first row.
 */
package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.engine.util.MultiValueUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ParamValueTest {

    /**
     * The constant names match the stored strings, so getEnum and getEnumSet resolve "CAR", "A"
     * and "B" by name.
     */
    enum Tag { A, B, CAR }

    /**
     * Maps each column name to its position in a row's value array; both rows use this map.
     */
    private static final Map<String, Integer> COLUMNS = Map.of("code", 0, "amount", 1, "tags", 2, "since", 3, "active", 4);

    /**
     * Row 0 fills every column and has a two-element array under tags. Row 1 has an integer
     * amount, an empty array, and holders that wrap null for the date and the boolean.
     * "definition" is the metadata.
     */
    private final ParamValue pv = new ParamValueImpl(new MultiValue[]{
            new MultiValue(new Object[]{new StringHolder("CAR"), new NumberHolder(new BigDecimal("12.50")),
                    new ValueHolder[]{new StringHolder("A"), new StringHolder("B")},
                    new LocalDateHolder(LocalDate.of(2024, 1, 5)), new BooleanHolder(true)}, COLUMNS),
            new MultiValue(new Object[]{new StringHolder("HOUSE"), new IntegerHolder(3L), new ValueHolder[0],
                    new LocalDateHolder(null), new BooleanHolder(null)}, COLUMNS)}, "definition");

    @Test
    void readsFirstRowByNameAndOtherRowsByIndex() {
        // Without a column name, the read uses column 0 of row 0.
        assertThat(pv.getString()).isEqualTo("CAR");
        assertThat(pv.getEnum(Tag.class)).isEqualTo(Tag.CAR);
        assertThat(pv.getBigDecimal("amount")).isEqualByComparingTo("12.5");
        // Worked example: amount 12.50 reads as 12 both as an integer and as a long, not 13.
        assertThat(pv.getInteger("amount")).isEqualTo(12);
        assertThat(pv.getLong("amount")).isEqualTo(12L);
        assertThat(pv.<BigDecimal>get("amount")).isEqualByComparingTo("12.5");
        // Read as a String, 12.50 gives "12.5", without the trailing zero.
        assertThat(pv.get("amount", String.class)).isEqualTo("12.5");
        assertThat(pv.getLocalDate("since")).isEqualTo(LocalDate.of(2024, 1, 5));
        // A LocalDate read as a date-time gives midnight of that day.
        assertThat(pv.getLocalDatetime("since")).isEqualTo(LocalDateTime.of(2024, 1, 5, 0, 0));
        assertThat(pv.getDate("since")).isEqualTo(pv.getDatetime("since")).isInstanceOf(Date.class);
        assertThat(pv.getBoolean("active")).isTrue();
        assertThat(pv.getEnumSet("tags", Tag.class)).containsExactly(Tag.A, Tag.B);
        assertThat(pv.row().getStringArray("tags")).containsExactly("A", "B");

        assertThat(pv.<String>get(1, 0)).isEqualTo("HOUSE");
        // Row 1 stores an IntegerHolder, which is read here as the Long 3.
        assertThat(pv.get(1, "amount", Long.class)).isEqualTo(3L);
        // A holder that wraps null is returned as an object, and isNull tells it apart, whereas a
        // typed get of such a value returns null.
        assertThat(pv.getHolder(1, 3).isNull()).isTrue();
        assertThat(pv.get(1, "active", Boolean.class)).isNull();
        assertThat(pv.row(1).getArray("tags")).isEmpty();
        assertThat(pv.row(1).getArray(0)).containsExactly(new StringHolder("HOUSE"));

        assertThat(pv.getHolder("missing")).isNull();
        // Both a missing column and a row index past the end give null instead of throwing.
        assertThat(pv.row(2)).isNull();
        assertThat(pv.getMetadata()).isEqualTo("definition");
        assertThat(MultiValueUtil.getKeys(pv.row())).containsExactly("code", "amount", "tags", "since", "active");
    }

    @Test
    void refusesAReadInAFormTheValueCannotGive() {
        // Each refused conversion throws GettingWrongTypeException, except reading a number as an
        // enum, which throws IllegalArgumentException.
        assertThatThrownBy(() -> pv.getInteger("code")).isInstanceOf(GettingWrongTypeException.class);
        assertThatThrownBy(() -> pv.getString("tags")).isInstanceOf(GettingWrongTypeException.class);
        assertThatThrownBy(() -> pv.get("amount", Date.class)).isInstanceOf(GettingWrongTypeException.class);
        assertThatThrownBy(() -> pv.get(1, "code", Thread.class)).isInstanceOf(GettingWrongTypeException.class);
        assertThatThrownBy(() -> pv.getEnum("amount", Tag.class)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void emptyAndBlankValues() {
        // With no rows the value is both empty and blank; getString gives null and getEnumSet
        // gives an empty set, not null.
        ParamValue empty = new ParamValueImpl();
        assertThat(empty.isEmpty()).isTrue();
        assertThat(empty.isBlank()).isTrue();
        assertThat(empty.getString()).isNull();
        assertThat(empty.getEnumSet(Tag.class)).isEmpty();

        // A single row whose string is whitespace and whose number is null is not empty, but it is
        // blank.
        ParamValue blank = new ParamValueImpl(new MultiValue(new StringHolder(" "), new NumberHolder(null)));
        assertThat(blank.isEmpty()).isFalse();
        assertThat(blank.isBlank()).isTrue();
        assertThat(pv.isBlank()).isFalse();
        // The list returned by rows() cannot be modified.
        assertThatThrownBy(() -> pv.rows().clear()).isInstanceOf(UnsupportedOperationException.class);

        // MultiValue compares numbers by value: 1.0 and 1 are equal and share a hash code,
        // although BigDecimal.equals would tell them apart.
        assertThat(new MultiValue(new StringHolder("a"), new NumberHolder(new BigDecimal("1.0"))))
                .isEqualTo(new MultiValue(new StringHolder("a"), new NumberHolder(BigDecimal.ONE)))
                .hasSameHashCodeAs(new MultiValue(new StringHolder("a"), new NumberHolder(BigDecimal.ONE)));
    }
}
