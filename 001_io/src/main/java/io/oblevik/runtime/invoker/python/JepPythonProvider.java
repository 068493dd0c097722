/*
 * Creates, closes and calls Jep Python interpreters, using either the single shared interpreter
 * kind or sub-interpreters according to the type fixed at construction. Construction prepares the
 * JepConfig: sub-interpreter providers register the shared modules on it, while the first
 * shared-interpreter provider hands it to SharedInterpreter once per JVM. Each successful create
 * and close is recorded as a flight recorder event and traced.
 */
package io.oblevik.runtime.invoker.python;

import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.diagnostic.InternalEvent;

import java.util.List;

import jep.Interpreter;
import jep.JepConfig;
import jep.SharedInterpreter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JepPythonProvider implements PythonProvider{

    /**
     * Static, so only the first shared-interpreter provider built in the JVM sets the
     * SharedInterpreter config; configs given to any later ones are not applied.
     */
    private  static volatile boolean sharedInitialized = false;

    private final  PythonInterpreterType interpreterType;

    private final OblevikFlightRecorder flightRecorder;

    private final JepConfig config;

    public JepPythonProvider(PythonInterpreterType interpreterType, JepConfig config , List<String> sharedModules, OblevikFlightRecorder flightRecorder ) {
        this.interpreterType = interpreterType;
        this.flightRecorder = flightRecorder;
        this.config= config;
        if(interpreterType == PythonInterpreterType.SUB_INTERPRETER && sharedModules!= null) {
            // Adds to the passed config itself, so sub-interpreters later created from it load
            // these modules as shared.
            sharedModules.forEach(config::addSharedModules);
        }
        if(interpreterType == PythonInterpreterType.SHARED_INTERPRETER && !sharedInitialized) {
            SharedInterpreter.setConfig(config);
            sharedInitialized = true;
        }
    }

    public JepPythonProvider(PythonInterpreterType interpreterType,  List<String> sharedModules, OblevikFlightRecorder flightRecorder) {
        this(interpreterType, new JepConfig(), sharedModules, flightRecorder);
    }

    public JepPythonProvider(OblevikFlightRecorder flightRecorder) {
        this(PythonInterpreterType.SHARED_INTERPRETER, List.of(), flightRecorder);
    }

    @Override
    public Interpreter createInterpreter() {
        Interpreter i = interpreterType == PythonInterpreterType.SHARED_INTERPRETER ? new SharedInterpreter() : config.createSubInterpreter();
        flightRecorder.addEvent(InternalEvent.PYTHON_INTERPRETER_CREATED);
        log.trace("python interpreter created: {}", i);
        return i;
    }

    @Override
    public void closeInterpreter(Interpreter interpreter) {
        try{
            // Clears globals and collects garbage before closing; its own failures are only
            // logged, so close is still attempted.
            runPythonGC(interpreter);
            interpreter.close();
            flightRecorder.addEvent(InternalEvent.PYTHON_INTERPRETER_CLOSED);
            log.trace("python interpreter closed:  {}", interpreter);
        } catch (RuntimeException e) {
            // Swallowed: the closed event and trace are skipped, but the caller sees no error.
            log.error("failed to close interpreter", e);
        }
    }

    private void runPythonGC(Interpreter interpreter) {
        try{
            interpreter.exec("globals().clear()");
            interpreter.exec("import gc");
            interpreter.exec("gc.collect()");
        }catch (RuntimeException e) {
            log.error("failed to run python gc", e);
        }
    }

    @Override
    public Object invoke( Interpreter interpreter, String functionVirtualName, Object[] args) {
        return interpreter.invoke(functionVirtualName, args);
    }

    @Override
    public PythonInterpreterType getPythonInterpreterType() {
        return interpreterType;
    }

}
