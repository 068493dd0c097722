/*
 * Stand-in for the jep library (Java embedded Python), whose native part no registry here serves.
 * It holds only the members 001_io calls, and runs the Python code on Jython.
 */
package jep;

import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * An interpreter with globals of its own over the one module state that all shared interpreters
 * of the process use: a module is imported once for all of them.
 */
public class SharedInterpreter extends JythonInterpreter {

    private static JepConfig config = new JepConfig();

    private static PySystemState sharedState;

    public SharedInterpreter() {
        super(sharedState());
    }

    /**
     * Sets the config the shared module state starts from; it counts only before the first shared
     * interpreter.
     */
    public static synchronized void setConfig(JepConfig config) {
        SharedInterpreter.config = config;
    }

    private static synchronized PySystemState sharedState() {
        if (sharedState == null) {
            sharedState = new PySystemState();
            PythonInterpreter starter = new PythonInterpreter(null, sharedState);
            config.sharedModules.forEach(module -> importModule(starter, module));
        }
        return sharedState;
    }
}
