package io.oblevik.runtime.flow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Variable of a flow: its declared type, its current value and whether it is part of the flow
 * result.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Variable {

    private String name;
    private String type;
    private Object value;
    private boolean returned;

    /**
     * @return a shallow copy, used to keep the values of a moment in the flow trace
     */
    public Variable copy() {
        return new Variable(name, type, value, returned);
    }

}
