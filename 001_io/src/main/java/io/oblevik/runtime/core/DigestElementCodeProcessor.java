/*
 * Reduces an element code to the uid form used for digests, with rules chosen by the element type.
 * Parameter and function codes lose a leading "$p" or "$f" marker together with the character
 * after it. Any cascade syntax is reduced to the bare code by the matching parser, and the version
 * interceptor decorates the result. Flow codes get the flow prefix and are decorated as function
 * uids. Every other type is returned unchanged.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.decoder.FunctionCascadeParser;
import io.oblevik.runtime.decoder.ParamCascadeParser;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.model.Type;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
class DigestElementCodeProcessor {

    private final VersionInterceptor versionInterceptor;

    /**
     * Types other than PARAMETER, FUNCTION and FLOW fall through to default with no interceptor
     * decoration.
     */
    String preprocess(Type type, String elementCode) {
        switch (type) {
            case PARAMETER:
                return preprocessParameter(elementCode);
            case FUNCTION:
                return preprocessFunction(elementCode);
            case FLOW:
                return preprocessFlow(elementCode);
            default:
               return elementCode;
        }
    }

    private String preprocessParameter(String elementCode) {
        if (StringUtils.startsWith(elementCode, "$p")) {
            // Index 3 skips the two-character marker plus one separator character, so "$pXrate"
            // becomes "rate".
            elementCode = StringUtils.substring(elementCode, 3);
        }
        // A "[" marks cascade syntax; the parser extracts just the parameter code from it.
        if (elementCode.contains("[")) {
            ParamCascadeParser parser = new ParamCascadeParser();
            elementCode = parser.parse(elementCode).getParamCode();
        }
        return versionInterceptor.decorateParameterUid(elementCode);
    }

    private String preprocessFunction(String elementCode) {
        if (StringUtils.startsWith(elementCode, "$f")) {
            elementCode = StringUtils.substring(elementCode, 3);
        }
        // Either a call "(" or an index "[" triggers function cascade parsing, which returns only
        // the function code.
        if (elementCode.contains("(") || elementCode.contains("[")) {
            FunctionCascadeParser parser = new FunctionCascadeParser();
            elementCode = parser.parse(elementCode).getFunctionCode();
        }
        return versionInterceptor.decorateFunctionUid(elementCode);
    }

    private String preprocessFlow(String elementCode) {
        if (StringUtils.startsWith(elementCode, "$w")) {
            elementCode = StringUtils.substring(elementCode, 3);
        }
        // Flows are stored as functions under a prefixed name, so the prefix is added before
        // decoration, as in flow().
        return versionInterceptor.decorateFunctionUid(FlowPrefix.withPrefix(elementCode));
    }
}
