/*
 * Immutable summary of a single parameter, built through Lombok, that combines its identity,
 * behaviour flags, where its data comes from (external source, matrix reference or AI model flag)
 * and its input and output levels.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import java.util.List;

import lombok.Builder;

@Builder
public record ParameterDetails(
        int id,
        String code,
        String profile,
        String region,
        String version,
        String description,
        boolean nullable,
        boolean dictionary,
        boolean cacheable,
        boolean distinct,
        String sort,
        String masterName,
        ExternalSourceModel externalSource,
        MatrixRef matrixRef,
        boolean aiModelSource,
        boolean slave,
        String label,
        List<String> categories,
        List<ParameterDetailsInputLevel> inputLevels,
        List<ParameterDetailsOutputLevel> outputLevels
) {
}
