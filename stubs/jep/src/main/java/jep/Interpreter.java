/*
 * Stand-in for the jep library (Java embedded Python), whose native part no registry here serves.
 * It holds only the members 001_io calls, and runs the Python code on Jython.
 */
package jep;

/**
 * A Python interpreter: runs code, holds global variables and calls the functions defined in it.
 */
public interface Interpreter extends AutoCloseable {

    /**
     * Runs Python statements (a whole block, such as a function definition). {@code null} ends a
     * pending block; every block given here is whole, so nothing is ever pending.
     *
     * @return true when the code ran
     */
    boolean eval(String code);

    /**
     * Runs Python statements.
     */
    void exec(String code);

    /**
     * Calls the global Python function {@code name} with the arguments and returns its result as a
     * Java object (None gives null).
     */
    Object invoke(String name, Object... args);

    /**
     * Binds a Java object to a global Python variable.
     */
    void set(String name, Object value);

    @Override
    void close();
}
