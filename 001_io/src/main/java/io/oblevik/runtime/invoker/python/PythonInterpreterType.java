/*
 * Selects whether the provider uses Jep's shared interpreter or sub-interpreters.
 */
package io.oblevik.runtime.invoker.python;

public enum PythonInterpreterType{
    SHARED_INTERPRETER,
    SUB_INTERPRETER,
}
