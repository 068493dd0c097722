/*
 * Holds a single shared pair of attribute profilers, one for load timings and one for invoke
 * timings, and forwards measurements to the one chosen by the method name. Callers reach it
 * through the DOMAIN constant, so every part of the runtime records into the same two profilers.
 * Lookups read the profiler's statistics list and search it for a matching key.
 */
package io.oblevik.runtime.profiler.engine;

import io.oblevik.runtime.profiler.attribute.AttributeKey;
import io.oblevik.runtime.profiler.attribute.AttributeProfiler;
import io.oblevik.runtime.profiler.attribute.AttributeStat;

import java.util.List;

/**
 * Engine profiler.
 */
public enum AttributeEngineProfiler {

    DOMAIN; // enum approach for singleton usage

    private final transient AttributeProfiler invokeProfiler = new AttributeProfiler();
    private final transient AttributeProfiler loadProfiler = new AttributeProfiler();


    public void addLoadMeasure(AttributeKey key, long t1, long t2) {
        loadProfiler.addTime(key, t1, t2);
    }

    public void addInvokeMeasure(AttributeKey key, long t1, long t2) {
        invokeProfiler.addTime(key, t1, t2);
    }

    public AttributeProfiler getInvokeProfiler() {
        return invokeProfiler;
    }

    public AttributeProfiler getLoadProfiler() {
        return loadProfiler;
    }


    public List<AttributeStat> getLoadStats() {
        return loadProfiler.getStatistics();
    }

    public List<AttributeStat> getInvokeStats() {
        return invokeProfiler.getStatistics();
    }

    public AttributeStat getInvokeStat(AttributeKey key) {
        return getStat(key, invokeProfiler);
    }

    public AttributeStat getLoadStat(AttributeKey key) {
        return getStat(key, loadProfiler);
    }

    /**
     * Linear search over the profiler's current statistics using AttributeKey equality. When no
     * entry matches, it returns a fresh AttributeStat built from the key, which is never added to
     * the profiler, so callers always get a non-null value.
     */
    private AttributeStat getStat(AttributeKey key, AttributeProfiler profiler) {
        List<AttributeStat> stats = profiler.getStatistics();
        for (AttributeStat stat : stats) {
            if (stat.getKey().equals(key)) {
                return stat;
            }
        }
        return new AttributeStat(key);
    }

}
