/*
 * Plain data holder for one input level, with getters, setters, a builder and with-methods
 * generated for every field.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

/**
 * Input level in a parameter definition file.
 */
@Data
@With
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParameterInputLevelModel {
    private String code;
    private String type;
    private String matcher;
    /**
     * Both flags are primitives, so they are false unless set.
     */
    private boolean reverseMatcher;
    private boolean union;
    private String levelCreator;
    private String property;
}
