/*
 * Runs Python functions from the test snapshot through an engine built with Python on. Each test
 * is repeated for every PythonInterpreterType. The helper configures the factory, each test calls
 * engine.call, and cleanUpThreadResources runs in a finally block before the snapshot engine
 * closes. The tests cover a result that reads a parameter, the exact set of globals a function
 * sees, and how a syntax error is reported.
 */
package io.oblevik.runtime.invoker.python;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.List;

import jep.JepException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Python functions of the test snapshot, called through the engine that {@code OblevikEngineFactory.create()}
 * builds with Python on, in each interpreter type.
 */
class PythonFunctionTest {

    /**
     * Builds a snapshot engine with Python support on and the given interpreter type. The caller
     * must close it.
     */
    private static SnapshotTestEngine python(PythonInterpreterType type) {
        return SnapshotTestEngine.create(SnapshotTestEngine.snapshotDir(), factory -> {
            factory.setSupportedPython(true);
            factory.setPythonInterpreterType(type);
        });
    }

    @ParameterizedTest
    @EnumSource(PythonInterpreterType.class)
    void callReadsAParameterThroughTheEngineGlobalAndSeesEveryGlobal(PythonInterpreterType type) {
        try (SnapshotTestEngine snapshot = python(type)) {
            OblevikEngine engine = snapshot.engine();
            try {
                OblevikContext ctx = new OblevikContext().set("product", "CAR").set("channel", "AGENT");

                // demo.rate gives 1.2 for CAR/AGENT; math.round(1.2 * 7, 2)
                assertThat(engine.call("demo.pyPremium", ctx, 7)).isEqualTo(8.4);
                // The globals must appear exactly in this order, with nothing added.
                assertThat((List<Object>) engine.call("demo.pyGlobals", ctx))
                        .containsExactly("oblevik", "hyperon", "str", "util", "math", "date", "type", "domain", "log");
            } finally {
                // Runs on the thread that made the calls, in finally, so it runs even when an
                // assertion fails and before the snapshot is closed.
                engine.cleanUpThreadResources();
            }
        }
    }

    @ParameterizedTest
    @EnumSource(PythonInterpreterType.class)
    void syntaxErrorFailsTheCall(PythonInterpreterType type) {
        try (SnapshotTestEngine snapshot = python(type)) {
            OblevikEngine engine = snapshot.engine();
            try {
                // A syntax error is not returned as a value. It becomes an OblevikRuntimeException
                // whose cause is the JepException carrying "SyntaxError".
                assertThatThrownBy(() -> engine.call("demo.pyBroken", new OblevikContext()))
                        .isInstanceOf(OblevikRuntimeException.class)
                        .hasCauseInstanceOf(JepException.class)
                        .cause().hasMessageContaining("SyntaxError");
            } finally {
                engine.cleanUpThreadResources();
            }
        }
    }
}
