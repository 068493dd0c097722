/*
 * Holds a parsed function or flow reference: the target code, its arguments, and an output
 * selector stored either as a name or as an integer index.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.helper.StrUtil;

import lombok.Getter;
import lombok.Setter;

@Getter
public class FunctionCascadeRequest {
    private final String functionCode;
    @Setter
    private CascadeArg[] args;
    private String outputCode;
    private Integer outputIndex;

    public FunctionCascadeRequest(String functionCode) {
        this.functionCode = functionCode;
    }

    /**
     * Integer text such as "2" sets outputIndex; anything else, for example "total", sets
     * outputCode. Each call sets only one of them.
     */
    public void setOutput(String output) {
        output = output.trim();
        if (StrUtil.isInteger(output)) {
            this.outputIndex = Integer.parseInt(output);
        } else {
            this.outputCode = output;
        }
    }
}
