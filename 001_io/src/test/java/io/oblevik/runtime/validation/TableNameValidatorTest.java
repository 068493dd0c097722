/*
 * Checks validateTableName on names it accepts and on names it rejects; each rejection raises
 * OblevikMappingException naming the reason: blank, reserved keyword, forbidden character or too
 * long.
 */
package io.oblevik.runtime.validation;

import io.oblevik.runtime.exception.OblevikMappingException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TableNameValidatorTest {

    @ParameterizedTest
    @ValueSource(strings = {"POLICY", "policy_cover_2", "selects"})
    void acceptsPlainNames(String table) {
        assertThatCode(() -> TableNameValidator.validateTableName(table)).doesNotThrowAnyException();
    }

    @ParameterizedTest(name = "[{0}] -> {1}")
    @CsvSource(delimiter = '|', value = {
            "'   '          | blank",
            "Select         | reserved keyword",
            "order by       | reserved keyword",
            "policy-cover   | forbidden character",
            "polisa_ś       | forbidden character",
            "t23456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789 | too long"})
    void rejectsBadNames(String table, String reason) {
        assertThatThrownBy(() -> TableNameValidator.validateTableName(table))
                .isInstanceOf(OblevikMappingException.class)
                .hasMessageContaining(reason);
    }
}
