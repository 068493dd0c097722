/*
 * Stand-in for the jep library (Java embedded Python), whose native part no registry here serves.
 * It holds only the members 001_io calls, and runs the Python code on Jython.
 */
package jep;

/**
 * A failure of Python code (syntax error, raised exception) or of the interpreter. Unchecked, as
 * 001_io rethrows it from methods that declare nothing.
 */
public class JepException extends RuntimeException {

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }
}
