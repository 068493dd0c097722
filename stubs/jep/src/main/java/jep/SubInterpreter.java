/*
 * Stand-in for the jep library (Java embedded Python), whose native part no registry here serves.
 * It holds only the members 001_io calls, and runs the Python code on Jython.
 */
package jep;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * An interpreter with a module state of its own, so its imports are kept apart from every other
 * interpreter; only the config's shared modules are one copy for all sub-interpreters.
 */
public class SubInterpreter extends JythonInterpreter {

    private static PythonInterpreter sharedModuleHome;

    SubInterpreter(JepConfig config) {
        this(new PySystemState(), config);
    }

    private SubInterpreter(PySystemState state, JepConfig config) {
        super(state);
        config.sharedModules.forEach(module -> state.modules.__setitem__(Py.newString(module), sharedModule(module)));
    }

    private static synchronized PyObject sharedModule(String module) {
        if (sharedModuleHome == null) {
            sharedModuleHome = new PythonInterpreter(null, new PySystemState());
        }
        return importModule(sharedModuleHome, module);
    }
}
