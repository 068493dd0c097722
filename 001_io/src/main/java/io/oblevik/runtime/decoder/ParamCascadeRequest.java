/*
 * Holds a parsed parameter reference: the parameter code plus either an output name or an output
 * index.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.helper.StrUtil;

import lombok.Getter;

@Getter
public class ParamCascadeRequest {
    private final String paramCode;
    private String outputCode;
    /**
     * Stays 0 when no selector or a name is given, so a reference without brackets selects the
     * first output.
     */
    private int outputIndex;

    public ParamCascadeRequest(String paramCode) {
        this.paramCode = paramCode;
    }

    /**
     * Integer text such as "1" sets outputIndex; any other text is stored as outputCode.
     */
    public ParamCascadeRequest(String paramCode, String output) {
        this.paramCode = paramCode;
        if (StrUtil.isInteger(output)) {
            this.outputIndex = Integer.parseInt(output);
        } else {
            this.outputCode = output;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ParamCascadeRequest[");
        sb.append("param=").append(paramCode);
        if (outputCode != null) {
            sb.append("outputCode=").append(outputCode);
        } else {
            sb.append("outputIndex=").append(outputIndex);
        }
        sb.append(']');
        return sb.toString();
    }
}
