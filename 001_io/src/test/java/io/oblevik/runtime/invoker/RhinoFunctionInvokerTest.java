/*
 * Checks which Java classes a Rhino function run by RhinoFunctionInvoker can reach. Value classes
 * such as BigDecimal work, and so do the methods of objects passed in as arguments. Other classes,
 * such as java.io.File, and reflection through getClass fail with OblevikRuntimeException.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.model.RhinoFunction;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The Java classes a Rhino function can reach.
 */
class RhinoFunctionInvokerTest {

    private final RhinoFunctionInvoker invoker = new RhinoFunctionInvoker(new FunctionLoggerCreator());

    /**
     * Wraps the body as a function with the parameters a and b, then runs it with the given
     * arguments.
     */
    private Object call(String body, Object... args) {
        return invoker.invoke(new RhinoFunction(1, body.hashCode(), "demo.java", "a,b", body), args);
    }

    @Test
    void seesValuesAndWhatTheProgramHandsInButNoOtherJavaClass() {
        // 1.5 + 2 gives 3.5, and adding b.get(0), which is "x", gives "3.5x".
        assertThat(call("return new java.math.BigDecimal('1.5').add(a).toString() + b.get(0)", new BigDecimal("2"), List.of("x")))
                .isEqualTo("3.5x");
        // a class outside the engine and the value classes, handed in as an argument
        assertThat(call("return a.append('y').toString()", new StringBuilder("x"))).isEqualTo("xy");

        assertThatThrownBy(() -> call("return new java.io.File('.').exists()")).isInstanceOf(OblevikRuntimeException.class);
        // The argument's own methods work, as append does above, but getClass on it is refused.
        assertThatThrownBy(() -> call("return a.getClass().getName()", new StringBuilder()))
                .isInstanceOf(OblevikRuntimeException.class);
    }
}
