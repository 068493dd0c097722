/*
 * Holds one outgoing link of a node: a condition string and a target string.
 */
package io.oblevik.runtime.flow.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class LinkDto {
    String condition;
    String target;
}
