/*
 * Abstracts interpreter creation, closing and calls by virtual name, so the invoker works with any
 * interpreter setup.
 */
package io.oblevik.runtime.invoker.python;

import jep.Interpreter;

public interface PythonProvider {

    Interpreter createInterpreter();

    void closeInterpreter(Interpreter interpreter);

    Object invoke(Interpreter interpreter, String functionVirtualName,  Object[] args);

    PythonInterpreterType getPythonInterpreterType();

}
