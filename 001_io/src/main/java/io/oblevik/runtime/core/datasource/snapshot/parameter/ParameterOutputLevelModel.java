/*
 * Plain data holder for one output level, with accessors, a builder and with-methods generated;
 * array and external are false unless set.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

/**
 * Output level in a parameter definition file.
 */
@Data
@With
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParameterOutputLevelModel {
    private String code;
    private String type;
    private boolean array;
    private boolean external;
}
