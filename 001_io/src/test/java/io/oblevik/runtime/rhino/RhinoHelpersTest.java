/*
 * Checks one case each of content equality, list membership, truncation of both signs, and
 * contains over an array with a null element.
 */
package io.oblevik.runtime.rhino;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The helpers a Rhino function reaches as util, math and str.
 */
class RhinoHelpersTest {

    @Test
    void comparesByContentTruncatesTowardZeroAndSkipsNullElements() {
        assertThat(RhinoUtil.eq(List.of(1), List.of(2))).isFalse();
        assertThat(RhinoUtil.eq(List.of(1), List.of(1))).isTrue();
        assertThat(RhinoUtil.in(List.of(1), List.of(List.of(2)))).isFalse();
        // Truncation keeps -1.2 where rounding down would give -1.3.
        assertThat(RhinoMath.trunc(-1.25, 1)).isEqualTo(-1.2);
        assertThat(RhinoMath.trunc(1.25, 1)).isEqualTo(1.2);
        assertThat(RhinoStr.contains(new String[]{null, "a"}, "a")).isTrue();
    }
}
