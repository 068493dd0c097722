/*
 * Decides whether two parameters can share one prepared index. findIndexCompatibleParameter walks
 * the cache's entries in list order and returns the first prepared parameter whose metadata passes
 * indexCanBeShared, or null if none does. To pass, both parameters must be cacheable, neither may
 * be a slave, their matrix ids must be equal, and the index data built by getData must be equal.
 */
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.model.Parameter;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexCompatibilityChecker {

    /**
     * False when either side is null. Otherwise the lists from getData are compared element by
     * element, so parameters with different level counts never match.
     */
    public static boolean areIndexCompatible(Parameter first, Parameter second) {
        return first != null && second != null && getData(first).equals(getData(second));
    }

    public static PreparedParameter findIndexCompatibleParameter(PreparedParamCache cache, Parameter param) {
        return cache.list().stream()
                .map(CacheEntry::getValue)
                .filter(pp -> indexCanBeShared(pp.getMetadata(), param))
                .findFirst()
                .orElse(null);
    }

    private static boolean indexCanBeShared(Parameter first, Parameter second) {
        return cacheable(first, second) &&
                notSlave(first, second) &&
                sameMatrixId(first, second) &&
                areIndexCompatible(first, second);
    }

    private static boolean sameMatrixId(Parameter first, Parameter second) {
        return first.getMatrixId() == second.getMatrixId();
    }

    private static boolean cacheable(Parameter first, Parameter second) {
        return first.isCacheable() && second.isCacheable();
    }

    private static boolean notSlave(Parameter first, Parameter second) {
        return !first.isSlave() && !second.isSlave();
    }

    /**
     * Flattens what shapes an index: the input and output levels, then each level's type, matcher,
     * reverse flag and match mode, in level order.
     */
    private static List<Object> getData(Parameter parameter) {
        List<Object> data = new ArrayList<>();

        data.add(parameter.getInputLevels());
        data.add(parameter.getOutputLevels());
        for (Level level : parameter.getLevels()) {
            data.add(level.getType());
            data.add(level.getMatcher());
            data.add(level.isReverseMatcher());
            data.add(level.getMatchMode());
        }

        return data;
    }
}
