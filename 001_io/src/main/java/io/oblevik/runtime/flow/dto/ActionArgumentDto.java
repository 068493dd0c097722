/*
 * Holds one action argument: an untyped value and the SourceType saying where it comes from.
 */
package io.oblevik.runtime.flow.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ActionArgumentDto {
    private Object value;
    private SourceType source;
}
