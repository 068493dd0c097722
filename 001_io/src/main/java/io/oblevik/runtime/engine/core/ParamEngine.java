package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.Type;

/**
 * Evaluates parameters and calls functions by uid.
 */
public interface ParamEngine {

    /**
     * @return the matching rows, with the parameter as metadata; null when no row matches a nullable parameter
     * @throws UnknownParameterException      when no repository knows the uid
     * @throws ParameterValueNotFoundException when no row matches and the parameter is not nullable
     */
    ParamValue get(String uid, ParamContext ctx);

    /**
     * @param args the arguments, the context first
     */
    Object callFunction(String uid, Object... args);

    /**
     * @return the digest of a parameter, function or flow; null for other element types
     */
    String getDigest(Type type, String uid);

    ParamEngineRuntimeConfig runtimeConfiguration();
}
