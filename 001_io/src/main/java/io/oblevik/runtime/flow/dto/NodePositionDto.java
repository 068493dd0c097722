/*
 * Holds a node's x and y coordinates, both 0.0 unless set.
 */
package io.oblevik.runtime.flow.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@ToString
@Builder
public class NodePositionDto {
    private double x;
    private double y;
}
