package io.oblevik.runtime.engine.core.parameter;

import java.util.Collection;
import java.util.Set;

/**
 * Source of parameters.
 */
public interface ParamRepository {

    /**
     * @return the parameter, or null when this repository does not know the uid
     */
    Parameter load(String uid);

    /**
     * Rows of a parameter loaded earlier, selected by the normalized input values of each level.
     */
    Collection<ParameterEntry> findEntries(int pid, String[][] inputLevels);

    ParameterBatchLoader batchLoad(String parameterName);

    Set<String> listParameters();
}
