/*
 * Immutable, builder-made description of one input level of a parameter, including how its values
 * are matched.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import io.oblevik.runtime.engine.core.parameter.MatchMode;

import lombok.Builder;

@Builder
public record ParameterDetailsInputLevel(
        int id,
        int orderNr,
        String name,
        String type,
        String matcher,
        boolean reverseMatcher,
        MatchMode matchMode,
        String levelCreator
) {
}
