/*
 * Carries a variable's name, type string, untyped value and a returned flag; unset fields are null
 * or false.
 */
package io.oblevik.runtime.flow.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@Getter
public class VariableDto {

    private String name;

    private String type;

    private Object value;

    private boolean returned;

}
