/*
 * Stand-in for the jep library (Java embedded Python), whose native part no registry here serves.
 * It holds only the members 001_io calls, and runs the Python code on Jython.
 */
package jep;

import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * The part both interpreter kinds share: one Jython interpreter with its own globals, over a
 * module state that the subclass picks.
 */
abstract class JythonInterpreter implements Interpreter {

    static {
        Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.cachedir.skip", "true");
        props.setProperty("python.console.encoding", "UTF-8");
        PySystemState.initialize(System.getProperties(), props);
    }

    private final PythonInterpreter python;

    JythonInterpreter(PySystemState state) {
        python = new PythonInterpreter(new PyStringMap(), state);
    }

    @Override
    public boolean eval(String code) {
        if (code != null) {
            exec(code);
        }
        return true;
    }

    @Override
    public void exec(String code) {
        try {
            python.exec(code);
        } catch (PyException e) {
            throw failure(e);
        }
    }

    @Override
    public Object invoke(String name, Object... args) {
        try {
            PyObject function = python.get(name);
            if (function == null) {
                throw new JepException("NameError: name '" + name + "' is not defined", null);
            }
            PyObject result = function.__call__(Py.javas2pys(args));
            return result == Py.None ? null : result.__tojava__(Object.class);
        } catch (PyException e) {
            throw failure(e);
        }
    }

    @Override
    public void set(String name, Object value) {
        python.set(name, value);
    }

    @Override
    public void close() {
        python.close();
    }

    /**
     * Imports a module in the given state and returns it (the last part for a dotted name).
     */
    static PyObject importModule(PythonInterpreter python, String module) {
        try {
            python.exec("import " + module);
            return python.getSystemState().modules.__getitem__(Py.newString(module));
        } catch (PyException e) {
            throw failure(e);
        }
    }

    static JepException failure(PyException e) {
        e.normalize();
        if (e.value != null && e.value.__tojava__(Throwable.class) instanceof Throwable t) {
            return new JepException(t.toString(), t);
        }
        return new JepException(Py.formatException(e.type, e.value).trim(), e);
    }
}
