/*
 * Appends a fixed block of Groovy helper definitions to script bodies. The block is built once per
 * instance and sits between //#std::begin and //#std::end marker lines. It defines wrappers that
 * call methods on a variable named type, which the evaluating binding has to supply when a helper
 * is called, plus shorter aliases and two-argument forms.
 */
package io.oblevik.runtime.invoker;

import java.util.Optional;

public class GroovyPreprocessor {
    /**
     * Built in the field initializer, so each instance computes the block once and reuses it for
     * every preprocess call.
     */
    private String standardFunctions = getStandardFunctions();

    public String preprocess(String body) {
        // A null body becomes ""; the body is trimmed and the block appended without a separator,
        // so "x = 1 " yields "x = 1//#std::begin" followed by the helper lines, and the begin
        // marker ends the last body line as a Groovy comment.
        return Optional.ofNullable(body).map(String::trim).orElse("") + standardFunctions;
    }

    private String getStandardFunctions() {
        StringBuilder stdFun = new StringBuilder();
        appendLine(stdFun, "//#std::begin");
        appendStdFunction(stdFun, "_integer", "type.getInteger");
        appendStdFunction(stdFun, "_number", "type.getNumber");
        appendStdFunction(stdFun, "_decimal", "type.getDecimal");
        appendStdFunction(stdFun, "_boolean", "type.getBoolean");
        appendStdFunction(stdFun, "_string", "type.getString");
        appendStdFunction(stdFun, "_date", "type.getDate");
        appendStdFunction(stdFun, "_datetime", "type.getDatetime");
        add1ArgFunctions(stdFun);
        add2ArgFunctions(stdFun);
        appendLine(stdFun, "//#std::end");
        return stdFun.toString();
    }

    /**
     * _num and _dec also get one-argument forms in add1ArgFunctions; Groovy tells these defs apart
     * by parameter count.
     */
    private void add2ArgFunctions(StringBuilder stdFun) {
        appendStdFunction2arg(stdFun, "_num", "type.getNumber");
        appendStdFunction2arg(stdFun, "_dec", "type.getDecimal");
    }

    private void add1ArgFunctions(StringBuilder stdFun) {
        appendStdFunction(stdFun, "_int", "_integer");
        appendStdFunction(stdFun, "_num", "_number");
        appendStdFunction(stdFun, "_dec", "_decimal");
        appendStdFunction(stdFun, "_bool", "_boolean");
        appendStdFunction(stdFun, "_str", "_string");
    }

    private void appendStdFunction(StringBuilder sb, String f1, String f2) {
        // Example: ("_int", "_integer") yields def _int(x){return _integer(x)} on its own line.
        appendLine(sb, String.format("def %s(x){return %s(x)}", f1, f2));
    }

    private void appendStdFunction2arg(StringBuilder sb, String f1, String f2) {
        appendLine(sb, String.format("def %s(x,y){return %s(x,y)}", f1, f2));
    }

    private void appendLine(StringBuilder sb, String line) {
        sb.append(line).append('\n');
    }
}
