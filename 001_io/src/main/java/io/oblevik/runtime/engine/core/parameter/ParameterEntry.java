package io.oblevik.runtime.engine.core.parameter;

/**
 * One matrix row of a parameter.
 */
public interface ParameterEntry {

    /**
     * The cells of the row, input levels first; blank cells are null. The live array, not a copy.
     */
    String[] getLevels();
}
