/*
 * Stand-in for the jep library (Java embedded Python), whose native part no registry here serves.
 * It holds only the members 001_io calls, and runs the Python code on Jython.
 */
package jep;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for new interpreters: the modules that sub-interpreters share instead of importing
 * their own copy.
 */
public class JepConfig {

    final List<String> sharedModules = new ArrayList<>();

    public JepConfig addSharedModules(String... modules) {
        sharedModules.addAll(List.of(modules));
        return this;
    }

    public SubInterpreter createSubInterpreter() {
        return new SubInterpreter(this);
    }
}
