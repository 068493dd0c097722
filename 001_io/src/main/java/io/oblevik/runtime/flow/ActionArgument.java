/*
 * Action argument; sourceType decides whether value is used as is or as an input or variable name.
 */
package io.oblevik.runtime.flow;

import io.oblevik.runtime.flow.dto.SourceType;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ActionArgument {

    private Object value;
    private SourceType sourceType;

}
