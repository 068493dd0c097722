/*
 * Immutable, builder-made description of one output level, with array and external flags.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Builder;

@Builder
public record ParameterDetailsOutputLevel(
        int id,
        int orderNo,
        String name,
        String type,
        boolean array,
        boolean external
) {
}
